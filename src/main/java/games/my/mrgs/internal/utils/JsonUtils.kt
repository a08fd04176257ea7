@file:JvmName("JsonUtilsKt")

package games.my.mrgs.internal.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * A mutable map of the object; nested objects and arrays become maps and lists.
 */
fun JSONObject.toMap(): MutableMap<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    for (key in keys()) {
        result[key] = fromJson(get(key))
    }
    return result
}

private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
