package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

/**
 * Built by UmpSetupParamsBuilder.build and holds only vals.
 */
internal class UmpSetupParams(
    val requestParams: ConsentRequestParameters,
    private val timeout: Int,
    private val checkCountry: Boolean,
    private val firebaseInit: Boolean,
    private val firebaseConsent: Boolean,
    private val debugSettings: MRGSUmpConsentDebugSettings?
) : MRGSUmpSetupParams() {

    override val isCheckCountryBeforeInitEnabled: Boolean
        get() = checkCountry
    /**
     * The under-age tag and the sync id are read back from requestParams. The other values come
     * from constructor fields.
     */
    override val isTagForUnderAgeOfConsent: Boolean
        get() = requestParams.isTagForUnderAgeOfConsent
    override val consentSyncId: String?
        get() = requestParams.consentSyncId
    override val initTimeout: Int
        get() = timeout
    override val isFirebaseInitializationEnabled: Boolean
        get() = firebaseInit
    override val isFirebaseConsentSettingEnabled: Boolean
        get() = firebaseConsent
    /**
     * This is the same instance passed to setConsentDebugSettings. It is null when that was never
     * called or was called with null.
     */
    override val consentDebugSettings: MRGSUmpConsentDebugSettings?
        get() = debugSettings
}
