package com.braviria.internal

internal class BackgroundColorChangeEvent(backgroundColor: BackgroundColor): JsonEvent("backgroundColorChange") {
    init {
        // Always eight digits (#aarrggbb), so 0x0000FF00 becomes "#0000ff00".
        json.put("color", "#%08x".format(backgroundColor.color))
    }
}
