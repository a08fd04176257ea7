package games.my.mrgs.ccpa.internal

import android.content.Context

/**
 * The CCPA preference and whether the external SDKs were told not to share data, in the preferences "mrgsccpa".
 */
class MRGSCCPAState(context: Context) {
    private val prefs = context.getSharedPreferences("mrgsccpa", Context.MODE_PRIVATE)

    var ccpaPreference: Int
        get() = prefs.getInt(PREFERENCE, 0)
        set(value) = prefs.edit().putInt(PREFERENCE, value).apply()

    fun hasDisabledExternalSDKs(): Boolean = prefs.getBoolean(DISABLED_EXTERNAL_SDKS, false)

    fun setDisabledExternalSDKs(value: Boolean) {
        prefs.edit().putBoolean(DISABLED_EXTERNAL_SDKS, value).apply()
    }

    /**
     * Resets the preference; the record of what was disabled stays for CCPA.updateMediator to undo.
     */
    fun clear() {
        prefs.edit().remove(PREFERENCE).apply()
    }

    private companion object {
        const val PREFERENCE = "ccpa_preference"
        const val DISABLED_EXTERNAL_SDKS = "disabled_external_sdks"
    }
}
