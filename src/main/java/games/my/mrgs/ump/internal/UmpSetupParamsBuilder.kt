/*
 * Collects setup options for a UMP consent request: options the UMP library understands go into a
 * ConsentRequestParameters.Builder, the rest into plain fields, and build combines both into
 * UmpSetupParams. Each setter returns the same builder for chaining. Debug settings are stored
 * twice, as the MRGS wrapper for reading back and as the UMP object inside the request parameters,
 * and setConsentDebugSettings keeps the two in step, including when they are cleared with null.
 */
package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

internal class UmpSetupParamsBuilder : MRGSUmpSetupParams.Builder() {

    val parametersBuilder = ConsentRequestParameters.Builder()

    /**
     * These defaults apply when a setter is never called: timeout 0 and every flag false.
     */
    var initTimeout = 0
    var checkCountryBeforeInit = false
    var firebaseInitializationEnabled = false
    var firebaseConsentSettingEnabled = false
    var debugSettings: MRGSUmpConsentDebugSettings? = null

    override fun build(): MRGSUmpSetupParams =
        UmpSetupParams(
            requestParams = parametersBuilder.build(),
            timeout = initTimeout,
            checkCountry = checkCountryBeforeInit,
            firebaseInit = firebaseInitializationEnabled,
            firebaseConsent = firebaseConsentSettingEnabled,
            debugSettings = debugSettings
        )

    override fun setCheckCountryBeforeInit(checkCountryBeforeInit: Boolean): MRGSUmpSetupParams.Builder {
        this.checkCountryBeforeInit = checkCountryBeforeInit
        return this
    }

    override fun setTagForUnderAgeOfConsent(tagForUnderAge: Boolean): MRGSUmpSetupParams.Builder {
        parametersBuilder.setTagForUnderAgeOfConsent(tagForUnderAge)
        return this
    }

    override fun setConsentSyncId(consentSyncId: String): MRGSUmpSetupParams.Builder {
        parametersBuilder.setConsentSyncId(consentSyncId)
        return this
    }

    override fun setInitTimeout(timeout: Int): MRGSUmpSetupParams.Builder {
        initTimeout = timeout
        return this
    }

    override fun enableFirebaseInitialization(enable: Boolean): MRGSUmpSetupParams.Builder {
        firebaseInitializationEnabled = enable
        return this
    }

    override fun enableFirebaseConsentSetting(enable: Boolean): MRGSUmpSetupParams.Builder {
        firebaseConsentSettingEnabled = enable
        return this
    }

    override fun setConsentDebugSettings(debug: MRGSUmpConsentDebugSettings?): MRGSUmpSetupParams.Builder {
        if (debug == null) {
            debugSettings = null
            parametersBuilder.setConsentDebugSettings(null)
            return this
        }

        // Only the wrapper from UmpConsentDebugSettingsBuilder carries the UMP object needed
        // below; any other subclass throws IllegalArgumentException and leaves both stored values
        // unchanged.
        if (debug !is UmpConsentDebugSettings) {
            throw IllegalArgumentException("Use MRGSUmpConsentDebugSettings#newBuilder() to create an instance.")
        }
        debugSettings = debug
        parametersBuilder.setConsentDebugSettings(debug.consentDebugSettings)
        return this
    }
}
