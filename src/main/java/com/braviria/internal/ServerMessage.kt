/*
 * Immutable request description built from a ServerMessageBuilder, either directly or through a
 * builder lambda applied to a fresh builder. Construction validates that the message can be
 * addressed, and the values can be turned into a JSONObject or a readable string. Every field is
 * read once from the builder at construction time.
 */
package com.braviria.internal

import java.net.URL
import java.util.Collections

import org.json.JSONObject

internal class ServerMessage(builder: ServerMessageBuilder) {

    constructor(builder: ServerMessageBuilder.() -> Unit) : this(ServerMessageBuilder().apply(builder))

    val url = builder.url

    val path = builder.path

    val type: MessageType = builder.type

    val method: HttpMethod = builder.method

    val maxAttempts = builder.maxAttempts

    val failedAttempts = builder.failedAttempts

    val lastSendTime = builder.lastSendTime

    val timeout = builder.timeout

    val retryInterval = builder.retryInterval

    val acceptsAnyStatusCode = builder.acceptsAnyStatusCode

    /**
     * unmodifiableMap returns a read-only view, not a copy, so later changes to the builder's maps
     * still show through here.
     */
    val getParams = Collections.unmodifiableMap(builder.getParams)

    val postParams = Collections.unmodifiableMap(builder.postParams)

    /**
     * CUSTOM_URL messages need a url; all other types need either a url or a non-empty path, so a
     * path of "" with no url fails.
     */
    init {
        if (type == MessageType.CUSTOM_URL) {
            require(url != null) { "Url is required for type: $type" }
        } else {
            require(url != null || !path.isNullOrEmpty()) { "Path is required for type: $type" }
        }
    }

    /**
     * putOpt skips null values, so a missing url, timeout or retryInterval is left out of the JSON
     * instead of being written as null.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.putOpt("url", url?.toString())
        json.putOpt("path", path)
        json.putOpt("method", method)
        json.putOpt("timeout", timeout)
        json.putOpt("retryInterval", retryInterval)
        json.putOpt("acceptsAnyStatusCode", acceptsAnyStatusCode)
        json.putOpt("maxAttempts", maxAttempts)
        json.putOpt("failedAttempts", failedAttempts)
        json.putOpt("lastSendTime", lastSendTime)
        json.putOpt("type", type.toString())
        json.putOpt("getParams", JSONObject(getParams))
        json.putOpt("postParams", JSONObject(postParams))

        return json
    }

    /**
     * timeout and retryInterval appear only when set; all other fields are always printed.
     */
    override fun toString(): String =
        "ServerMessage(" +
                "url=$url, " +
                "path=$path, " +
                "type=$type, " +
                "method=$method, " +
                "maxAttempts=$maxAttempts, " +
                "failedAttempts=$failedAttempts, " +
                "lastSendTime=$lastSendTime, " +
                (if (timeout != null) "timeout=$timeout, " else "") +
                (if (retryInterval != null) "retryInterval=$retryInterval, " else "") +
                "acceptsAnyStatusCode=$acceptsAnyStatusCode, " +
                "getParams=$getParams, " +
                "postParams=$postParams" +
                ")"
}
