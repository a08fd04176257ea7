/*
 * Reads a loss URL entry from JSON, where uri is required and parsed as a URL, acceptOnly2xx
 * defaults to true and maxRetries to 0; equality and hash use the wrapped JSONObject.
 */
package com.braviria.internal

import java.net.URL

import org.json.JSONObject

internal class LossUrl(private val json: JSONObject) {
    val uri = URL(json.getString("uri"))
    val acceptOnly2xx = json.optBoolean("acceptOnly2xx", true)
    val maxRetries = json.optInt("maxRetries", 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LossUrl) return false

        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "LossUrl $json"
    }
}
