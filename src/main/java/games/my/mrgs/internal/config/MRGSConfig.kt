package games.my.mrgs.internal.config

import org.json.JSONObject

/**
 * The remote config the server sends for the action "config".
 */
class MRGSConfig(val json: JSONObject) {
    /**
     * The server stops the automatic purchase tracking.
     */
    val isAutoTrackingDisabled: Boolean = json.optBoolean("autoTrackingDisabled", false)

    val weldeDorConfig: WeldeDorConfig? = json.optJSONObject("weldeDor")?.let(::WeldeDorConfig)

    class WeldeDorConfig(json: JSONObject) {
        /**
         * Mediation names as the server wants them reported, by the ad SDK's name.
         */
        val mediationMapping: JSONObject? = json.optJSONObject("mediationMapping")
    }

    override fun toString(): String = json.toString()
}
