package com.braviria.internal

internal class BackgroundColorChangeEvent(event: BackgroundColor): JsonEvent("backgroundColorChange") {
    init {
        // Integer.toHexString drops leading zeros, so 0x0000FF00 becomes "#ff00".
        json.put("color", "#${Integer.toHexString(event.color)}")
    }
}
