package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

/**
 * Immutable result of UmpSetupParamsBuilder: the under-age tag and consent sync id are read back
 * from the built UMP ConsentRequestParameters, while timeout, country check, Firebase flags and
 * debug settings are held as separate fields.
 */
internal class UmpSetupParams(
    val requestParams: ConsentRequestParameters,
    private val timeout: Int,
    private val checkCountry: Boolean,
    private val firebaseInit: Boolean,
    private val firebaseConsent: Boolean,
    private val debugSettings: MRGSUmpConsentDebugSettings?
) : MRGSUmpSetupParams() {

    override fun isCheckCountryBeforeInitEnabled(): Boolean = checkCountry
    /**
     * Read from requestParams, so it reports exactly what the UMP consent request will carry.
     */
    override fun isTagForUnderAgeOfConsent(): Boolean = requestParams.isTagForUnderAgeOfConsent
    override fun getConsentSyncId(): String? = requestParams.consentSyncId
    override fun getInitTimeout(): Int = timeout
    override fun isFirebaseInitializationEnabled(): Boolean = firebaseInit
    override fun isFirebaseConsentSettingEnabled(): Boolean = firebaseConsent
    override fun getConsentDebugSettings(): MRGSUmpConsentDebugSettings? = debugSettings
}
