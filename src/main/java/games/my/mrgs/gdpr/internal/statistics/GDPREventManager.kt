/*
 * Builds open and accept events as JSON and queues each one in "mrgsgdpr_events". Each event is
 * then posted in the background and removed by id once the server answers with success.
 * resendUnsentEvents retries the whole queue, and one lock serialises every change to it so that
 * concurrent sends don't drop each other's entries.
 */
package games.my.mrgs.gdpr.internal.statistics

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.utils.ThreadUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the agreement's open and accept events to the MRGS server. Each event is kept in the preferences
 * "mrgsgdpr_events" until the server takes it, so unsent ones go again at the next app start.
 */
internal class GDPREventManager {

    private val httpClient: RestClient by lazy { RestClient.Builder().build() }
    /**
     * Guards each read-modify-write of the stored list. Posts also run inside the lock, so sends
     * go out one at a time.
     */
    private val lock = Any()

    fun sendOpenAgreementEvent(projectId: String, agreementVersion: Int) {
        send(event("open", projectId, agreementVersion))
    }

    fun sendAcceptAgreementEvent(projectId: String, agreementVersion: Int, country: String, withAdvertising: Boolean) {
        send(event("accept", projectId, agreementVersion).put("country", country).put("advertising", if (withAdvertising) 1 else 0))
    }

    fun resendUnsentEvents() {
        // Without an app context, nothing is retried.
        val context = MRGService.getAppContext() ?: return
        ThreadUtils.invokeInBackground {
            synchronized(lock) {
                val events = read(context)
                for (i in 0 until events.length()) {
                    val event = events.getJSONObject(i)
                    // A failed event stays for the next retry. Each success rewrites the list
                    // without that id.
                    if (post(event)) remove(context, event.getString("id"))
                }
            }
        }
    }

    /**
     * The random id is how remove finds this event later, and the time is in seconds.
     */
    private fun event(name: String, projectId: String, agreementVersion: Int): JSONObject = JSONObject()
        .put("id", java.util.UUID.randomUUID().toString())
        .put("event", name)
        .put("appId", projectId)
        .put("version", agreementVersion)
        .put("time", System.currentTimeMillis() / 1000)

    private fun send(event: JSONObject) {
        val context = MRGService.getAppContext()
        if (context != null) {
            // The event is queued before the post, so it can be resent if the post doesn't get
            // through. With no context, the event is still posted but not queued.
            synchronized(lock) { write(context, read(context).put(event)) }
        }
        ThreadUtils.invokeInBackground {
            synchronized(lock) {
                if (post(event) && context != null) remove(context, event.getString("id"))
            }
        }
    }

    private fun post(event: JSONObject): Boolean = try {
        val service = MRGService.getInstance()
        // The event is copied before the hash is added, so the queued event stays without it.
        val body = JSONObject(event.toString()).put("gdprHash", MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDPRHash()))
        val request = HttpRequest {
            url(service.host.mrgsHost + "pub/gdprEvent.php")
            post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
        }
        // A non-success status or an exception counts as not sent and leaves the event queued.
        httpClient.newCall(request).execute().isSuccessful
    } catch (exception: Exception) {
        Log.e("MRGSGDPR", "Couldn't send GDPR event ${event.optString("event")}, cause: ${exception.message}")
        false
    }

    /**
     * Stored JSON that doesn't parse reads as an empty list, and the next write replaces it.
     */
    private fun read(context: Context): JSONArray = try {
        JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(EVENTS, null) ?: "[]")
    } catch (exception: Exception) {
        JSONArray()
    }

    private fun write(context: Context, events: JSONArray) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(EVENTS, events.toString()).apply()
    }

    private fun remove(context: Context, id: String) {
        val events = read(context)
        val left = JSONArray()
        for (i in 0 until events.length()) {
            if (events.getJSONObject(i).optString("id") != id) left.put(events.getJSONObject(i))
        }
        write(context, left)
    }

    companion object {
        private const val PREFERENCES = "mrgsgdpr_events"
        private const val EVENTS = "events"
    }
}
