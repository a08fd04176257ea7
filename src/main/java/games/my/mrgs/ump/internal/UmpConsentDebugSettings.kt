/*
 * Wraps a built UMP ConsentDebugSettings and answers the MRGS debug-settings getters by reading
 * its debug geography and test-device flag.
 */
package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

internal class UmpConsentDebugSettings(val consentDebugSettings: ConsentDebugSettings): MRGSUmpConsentDebugSettings() {

    override fun getDebugGeography(): Int = consentDebugSettings.debugGeography
    override fun isTestDevice(): Boolean = consentDebugSettings.isTestDevice
}
