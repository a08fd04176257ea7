/*
 * Exposes AgeGateProvider's read and clear of the stored last age-range response as static calls
 * for Java callers. Reading may yield null.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.age.gate.MRGSAgeRangeResponse

/**
 * Simple class to extract/clear last MRGSAgeRangeResponse
 */
object AgeGatePrivacyBridge {
    @JvmStatic
    fun lastResponse(context: Context): MRGSAgeRangeResponse? {
        return AgeGateProvider.lastResponse(context)
    }

    @JvmStatic
    fun forgetLastResponse(context: Context) {
        AgeGateProvider.forgetLastResponse(context)
    }
}
