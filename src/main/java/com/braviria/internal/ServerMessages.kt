/*
 * Factory functions for the standard server messages. Every action message goes to "/v1/<action>"
 * with a POST body of the form {action, params}, where params holds everything the caller and the
 * specific builder put into postParams. buildUrl instead produces a GET message to an explicit
 * URL.
 */
package com.braviria.internal

import com.braviria.internal.ads.AdSystem

import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

internal object ServerMessages {

    /**
     * The caller's config runs first, so any path it sets is overwritten.
     */
    fun buildAction(action: String, config: ServerMessageBuilder.() -> Unit): ServerMessage {
        return ServerMessage {
            config()

            path = "/v1/$action"

            // Captures what the config put into postParams before replacing the map. Example:
            // buildAction("x") { postParams["a"] = 1 } ends with postParams {action=x,
            // params={a=1}}.
            val params = postParams

            postParams = mutableMapOf("action" to action)

            // Params set by the caller are nested under "params"
            if (params.isNotEmpty()) {
                postParams["params"] = params
            }
        }
    }

    fun buildEmptyAction(action: String): ServerMessage {
        return buildAction(action) {}
    }

    fun buildAd(
        adSystem: AdSystem,
        adType: AdType,
        config: ServerMessageBuilder.() -> Unit
    ): ServerMessage {
        // This lambda is the config of buildAction, so idAdSystem and adType are added before the
        // nesting step and end up under "params", next to the caller's values.
        return buildAction("ad") {
            config()

            postParams["idAdSystem"] = adSystem.id
            postParams["adType"] = adType.id
        }
    }

    fun buildEvent(event: AptEvent, config: ServerMessageBuilder.() -> Unit): ServerMessage {
        // name, tsMs, idEvent and any event params are nested under "params" by buildAction; the
        // event's own params therefore land at params.params.
        return buildAction("event") {
            config()

            postParams["name"] = event.name
            postParams["tsMs"] = event.tsMs
            postParams["idEvent"] = event.eventId

            event.params?.let { params ->
                if (params.isNotEmpty()) {
                    postParams["params"] = event.params
                }
            }
        }
    }

    /**
     * Each log becomes an object with tsMs and msg; the resulting array ends up under
     * params.messages.
     */
    fun buildDebug(logs: ArrayList<LogMessage>): ServerMessage {
        return buildAction("debug") {
            val messages = JSONArray()
            for (log in logs) {
                messages.put(
                    JSONObject().apply {
                        put("tsMs", log.tsMs)
                        put("msg", log.msg)
                    }
                )
            }

            postParams["messages"] = messages
        }
    }

    /**
     * url, type and method are set after the caller's config, so they override anything it chose;
     * other settings, such as a path, are kept.
     */
    fun buildUrl(url: URL, config: ServerMessageBuilder.() -> Unit): ServerMessage {
        return ServerMessage {
            config()

            this.url = url
            type = MessageType.CUSTOM_URL
            method = HttpMethod.GET
        }
    }
}
