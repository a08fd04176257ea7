/*
 * Reads IAB TCF purpose flags from the default shared preferences and starts Firebase by
 * reflection. Both helpers keep no state, and a failure is logged or turned into false rather than
 * thrown.
 */
package games.my.mrgs.ump.internal

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

internal object ConsentUtils {

    private const val TAG = "MRGService"
    private const val PREFIX = "[MRGSUmp] "

    /**
     * Checks whether the 1-based [purposeIndex] is granted in the IAB TCF purpose consent string.
     */
    fun hasPurposeConsent(context: Context, purposeIndex: Int): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABTCF_PurposeConsents", "")
            .orEmpty()
            .let { consentString ->
                val zeroBasedPurposeIndex = purposeIndex - 1
                // The purpose index is 1-based, so for purposeIndex 3 and a stored "1101" the
                // character at index 2 is '0' and the result is false. An index of 0 or less, or
                // one past the end of the string, also gives false instead of throwing.
                consentString.isNotEmpty() &&
                        zeroBasedPurposeIndex >= 0 &&
                        zeroBasedPurposeIndex < consentString.length &&
                        consentString[zeroBasedPurposeIndex] == '1'
            }

    fun initializeFirebase(context: Context) {
        try {
            val className = "com.google.firebase.FirebaseApp"
            // The class is looked up at run time, so a missing Firebase library ends in the
            // Throwable catch below and is only logged as a warning.
            val firebaseAppClass = Class.forName(className)
            val initializeApp = firebaseAppClass.getMethod("initializeApp", Context::class.java)
            initializeApp.invoke(null, context)
            Log.d(TAG, "${PREFIX}FirebaseApp#initializeApp was called via reflection")
        } catch (error: Throwable) {
            Log.w(TAG, "${PREFIX}FirebaseApp#initializeApp via reflection failed, cause: $error")
        }
    }
}
