/*
 * Turns a native error event into the page's "error" JSON, with its code, message and level.
 */
package com.braviria.internal

internal class ErrorEventWrapper(event: NativeErrorEvent) : JsonEvent("error") {
    init {
        json.put("code", event.error.code)
        json.put("message", event.error.message)
        json.put("level", event.level?.name)
    }
}
