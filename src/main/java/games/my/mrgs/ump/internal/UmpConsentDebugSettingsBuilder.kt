/*
 * Adapts the UMP ConsentDebugSettings.Builder to the MRGS builder interface: each setter forwards
 * to the wrapped UMP builder and returns itself for chaining, and build wraps the UMP result in
 * UmpConsentDebugSettings.
 */
package games.my.mrgs.ump.internal

import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

internal class UmpConsentDebugSettingsBuilder(context: Context) : MRGSUmpConsentDebugSettings.Builder() {

    val settingsBuilder = ConsentDebugSettings.Builder(context)

    override fun build(): MRGSUmpConsentDebugSettings {
        // The wrapper type produced here is the only one
        // UmpSetupParamsBuilder.setConsentDebugSettings accepts; other subclasses are rejected
        // there.
        val debugSettings = settingsBuilder.build()
        return UmpConsentDebugSettings(debugSettings)
    }

    override fun setDebugGeography(debugGeography: Int): MRGSUmpConsentDebugSettings.Builder {
        settingsBuilder.setDebugGeography(debugGeography)
        return this
    }

    override fun addTestDeviceHashedId(hashedId: String): MRGSUmpConsentDebugSettings.Builder {
        settingsBuilder.addTestDeviceHashedId(hashedId)
        return this
    }
}
