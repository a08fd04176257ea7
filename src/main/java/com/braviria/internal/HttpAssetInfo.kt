/*
 * Reads an asset entry from JSON, where name and uri are required and isCacheable defaults to
 * false; equality, hash and text all come from the wrapped JSONObject.
 */
package com.braviria.internal

import java.net.URL

import org.json.JSONObject

internal class HttpAssetInfo(private val json: JSONObject) {
    val name: String = json.getString("name")
    val uri: URL = URL(json.getString("uri"))
    val isCacheable: Boolean = json.optBoolean("isCacheable", false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpAssetInfo) return false

        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "HttpAssetInfo $json"
    }
}
