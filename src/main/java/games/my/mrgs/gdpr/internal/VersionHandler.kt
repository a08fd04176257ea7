/*
 * Reads and writes the user's acceptance in the "mrgsgdpr" preferences, which ComplianceCenter
 * shares through prefs. Missing values default to version 0, time 0, an empty publisher and no
 * advertising.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps what the user accepted (agreement version, time in seconds, publisher, advertising) in the preferences
 * "mrgsgdpr", beside the latest compliance info.
 */
internal class VersionHandler {

    fun getAgreedVersion(context: Context): Int = prefs(context).getInt(AGREED_VERSION, 0)

    fun getAgreementTime(context: Context): Long = prefs(context).getLong(AGREEMENT_TIME, 0)

    fun getAgreedPublisher(context: Context): String = prefs(context).getString(AGREED_PUBLISHER, null) ?: ""

    fun isAdvertisingAccepted(context: Context): Boolean = prefs(context).getBoolean(ADVERTISING_ACCEPTED, false)

    /**
     * All four values go in one edit, so they are stored together. The time is the current moment
     * in whole seconds, so 5500 ms would give 5, and a null publisher is stored as empty.
     */
    fun setAgreed(context: Context, version: Int, publisher: String?, withAdvertising: Boolean) {
        prefs(context).edit()
            .putInt(AGREED_VERSION, version)
            .putLong(AGREEMENT_TIME, System.currentTimeMillis() / 1000)
            .putString(AGREED_PUBLISHER, publisher ?: "")
            .putBoolean(ADVERTISING_ACCEPTED, withAdvertising)
            .apply()
    }

    companion object {
        const val PREFERENCES = "mrgsgdpr"
        private const val AGREED_VERSION = "agreed_version"
        private const val AGREEMENT_TIME = "agreement_time"
        private const val AGREED_PUBLISHER = "agreed_publisher"
        private const val ADVERTISING_ACCEPTED = "advertising_accepted"

        /**
         * Public so that ComplianceCenter reads and writes the same file.
         */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
