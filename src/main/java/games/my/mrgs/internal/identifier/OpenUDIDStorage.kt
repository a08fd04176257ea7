package games.my.mrgs.internal.identifier

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGService

/**
 * This app's OpenUDID, kept in the preferences `open_udid_cache` under `openUdid` (braviria's
 * OpenUdidIdProvider reads the same key).
 */
internal class OpenUDIDStorage {
    private val prefs: SharedPreferences? =
        MRGService.getAppContext()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Null until an id has been found or generated, and while the SDK has no context.
     */
    var openUDID: String?
        get() = prefs?.getString(KEY_OPEN_UDID, null)
        set(value) {
            prefs?.edit()?.putString(KEY_OPEN_UDID, value)?.apply()
        }

    private companion object {
        const val PREF_NAME = "open_udid_cache"
        const val KEY_OPEN_UDID = "openUdid"
    }
}
