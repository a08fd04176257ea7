/*
 * Asks the server for the config through MRGSTransferManager and, as its delegate, receives the
 * reply in uploadFinished. A parsed reply becomes the in-memory config, is saved to
 * SharedPreferences and is passed to each listener. latestConfig falls back to the saved copy when
 * no reply has arrived in this run.
 */
package games.my.mrgs.internal.config

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Asks the server for the config (action "config") and hands each new one to the listeners.
 */
class RemoteConfigImpl internal constructor() : MRGSRemoteConfig(), MRGSTransferManager.MRGSTransferManagerDelegate {
    private val listeners = CopyOnWriteArrayList<OnUpdateConfigListener>()

    @Volatile
    private var mobTrackingEnabled = false

    @Volatile
    private var config: MRGSConfig? = null

    override val latestConfig: MRGSConfig?
        get() = config ?: readSaved()?.also { config = it }

    fun setMobTrackingEnabled(enabled: Boolean) {
        mobTrackingEnabled = enabled
    }

    fun addOnUpdateConfigListener(listener: OnUpdateConfigListener) {
        listeners.addIfAbsent(listener)
    }

    fun updateConfig() {
        val request = MRGSMap()
        request["GET"] = MRGSMap("action", "config")
        // mobTracking is sent as 1 or 0, using the flag as it stands when updateConfig is called.
        request["POST"] = MRGSMap("mobTracking", if (mobTrackingEnabled) 1 else 0)
        request["SENDING_PARAMS"] = MRGSMap("SEND_NOW", true)
        MRGSTransferManager.addToSendingBuffer(request)
    }

    override fun uploadFinished(data: String?, request: MRGSMap?) {
        val response = try {
            // A null body, or one without a "response" object, returns without touching the
            // config, the preferences or the listeners. Unparseable JSON is logged and dropped in
            // the same way.
            JSONObject(data ?: return).optJSONObject("response")
        } catch (e: Exception) {
            MRGSLog.error("MRGSRemoteConfig couldn't read the reply", e)
            null
        } ?: return
        val newConfig = MRGSConfig(response)
        config = newConfig
        prefs()?.edit()?.putString(KEY, response.toString())?.apply()
        MRGSLog.d("MRGSRemoteConfig updated: $newConfig")
        listeners.forEach { it.onConfigUpdated(newConfig) }
    }

    override fun uploadFailed(request: MRGSMap?, error: String?, params: MRGSMap?) {
        MRGSLog.error("MRGSRemoteConfig update failed: $error")
    }

    private fun readSaved(): MRGSConfig? = try {
        prefs()?.getString(KEY, null)?.let { MRGSConfig(JSONObject(it)) }
    } catch (e: Exception) {
        null
    }

    private fun prefs() = MRGService.getAppContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "MRGSRemoteConfig"
        const val KEY = "latest"
    }
}
