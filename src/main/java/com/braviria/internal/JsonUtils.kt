package com.braviria.internal

import android.view.Window
import org.json.JSONArray
import org.json.JSONObject

internal object JsonUtils {
    /**
     * System UI flags (View.SYSTEM_UI_FLAG_*) are reset by the system, so the screen applies them on each focus.
     */
    @Suppress("DEPRECATION")
    fun applyWindowSettings(window: Window, flags: Int) {
        window.decorView.systemUiVisibility = flags
    }

    fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> List(value.length()) { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

internal fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { JsonUtils.toValue(get(it)) }
