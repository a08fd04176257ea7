/*
 * Queues age gate events in shared preferences as a JSON array under "events", next to a counter
 * for the next event number. write stamps each event with that number and appends it, read
 * rebuilds the queue as Event.Stored objects, and remove drops the entries whose numbers it is
 * given. The numbers are what ties a batch that was read back to its stored entries. The public
 * methods are synchronized on the instance, so their read-modify-write steps do not interleave
 * across threads using that instance.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Events not yet taken by the server, kept in the preferences "mrgs_age_gate_events".
 */
internal class EventStorage {

    @Synchronized
    fun write(context: Context, event: Event) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Numbers start at 1, and the counter is saved in the same edit as the array. The first
        // event gets 1 and stores 2 as the next number.
        event.eventNumber = prefs.getLong(KEY_NEXT_NUMBER, 1)
        // putOpt leaves out a null errorCode or errorText, and read restores a missing key as
        // null.
        val json = JSONObject()
            .put("eventId", event.eventId)
            .put("eventNumber", event.eventNumber)
            .putOpt("errorCode", event.errorCode)
            .putOpt("errorText", event.errorText)
        prefs.edit()
            .putString(KEY_EVENTS, readArray(context).put(json).toString())
            .putLong(KEY_NEXT_NUMBER, event.eventNumber + 1)
            .apply()
    }

    @Synchronized
    fun read(context: Context): List<Event> {
        val array = readArray(context)
        return (0 until array.length()).map { i ->
            val json = array.getJSONObject(i)
            Event.Stored(
                json.getInt("eventId"),
                json.getLong("eventNumber"),
                if (json.has("errorCode")) json.getInt("errorCode") else null,
                if (json.has("errorText")) json.getString("errorText") else null
            )
        }
    }

    @Synchronized
    fun remove(context: Context, events: List<Event>) {
        // Matching uses eventNumber only, so the given events must carry numbers assigned by
        // write, as the ones returned by read do.
        val sent = events.map { it.eventNumber }.toSet()
        val array = readArray(context)
        val left = JSONArray()
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            if (json.getLong("eventNumber") !in sent) left.put(json)
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_EVENTS, left.toString())
            .apply()
    }

    /**
     * With nothing stored yet, parsing "[]" yields an empty array.
     */
    private fun readArray(context: Context): JSONArray =
        JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_EVENTS, null) ?: "[]")

    private companion object {
        const val PREFERENCES = "mrgs_age_gate_events"
        const val KEY_EVENTS = "events"
        const val KEY_NEXT_NUMBER = "nextNumber"
    }
}
