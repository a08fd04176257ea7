package com.braviria.internal

import org.json.JSONObject

/**
 * A native event that the page receives by name with its JSON.
 */
abstract class JsonEvent(val name: String) : Event(EventSource.NATIVE) {
    val json = JSONObject()
}
