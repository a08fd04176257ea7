/*
 * Holds the compliance state the GDPR module decides on. update fetches compliance info for the
 * project and GDPR hash on a background scope and stores its JSON under latest_compliance. The
 * query methods read that JSON back and compare it with the acceptance that VersionHandler keeps
 * in the same "mrgsgdpr" preferences. Acceptances are written through VersionHandler, and
 * acceptCurrentAgreement also reports them through GDPREventManager.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.utils.ThreadUtils

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Fetches the compliance info from the MRGS server, keeps the latest one in the preferences "mrgsgdpr" under
 * "latest_compliance", and answers what the user has accepted against it.
 */
internal class ComplianceCenter(
    private val versionHandler: VersionHandler,
    private val eventManager: GDPREventManager,
) {
    /**
     * SupervisorJob keeps one failed fetch from cancelling later ones. IO suits the blocking
     * network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Runs the request in the background; the callback, if any, runs on the main thread.
     */
    fun update(context: Context, projectId: String, callback: ((ComplianceInfo?, Exception?) -> Unit)? = null) {
        // Uses the application context so the launched work holds no activity. Falls back to the
        // given context when that is null.
        val appContext = context.applicationContext ?: context
        scope.launch {
            var info: ComplianceInfo? = null
            var error: Exception? = null
            try {
                val api = Api(MRGService.getInstance().host, RestClient.Builder().build())
                // Sends the stored GDPR hash, or a newly generated one when none exists.
                info = api.complianceInfo(projectId, MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDPRHash()))
                // Stored only after a successful fetch, so a failure keeps the previous info.
                VersionHandler.prefs(appContext).edit().putString(LATEST_COMPLIANCE, info.originalJson.toString()).apply()
            } catch (exception: Exception) {
                Log.d("MRGSGDPR", "ComplianceCenter#update failed, cause: ${exception.message}")
                error = exception
            }
            // The callback gets the info on success and the exception on failure. With no
            // callback, the result is only stored.
            callback?.let { ThreadUtils.runOnUiThread { it(info, error) } }
        }
    }

    fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        // A missing entry and JSON that no longer parses both give null, which callers treat as no
        // info yet.
        val json = VersionHandler.prefs(context).getString(LATEST_COMPLIANCE, null) ?: return null
        return try {
            ComplianceInfo(JSONObject(json))
        } catch (exception: Exception) {
            Log.e("MRGSGDPR", "Couldn't read latest compliance info", exception)
            null
        }
    }

    /**
     * The version the server offers now, 1 while no compliance info is known.
     */
    fun getAgreementVersion(context: Context): Int = getLatestComplianceInfo(context)?.agreementVersion ?: 1

    fun getAgreedVersion(context: Context): Int = versionHandler.getAgreedVersion(context)

    fun getAgreementTime(context: Context): Long = versionHandler.getAgreementTime(context)

    fun isAdvertisingAccepted(context: Context): Boolean = versionHandler.isAdvertisingAccepted(context)

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean = versionHandler.getAgreedVersion(context) > 0

    fun hasNewAgreementVersion(context: Context): Boolean {
        val info = getLatestComplianceInfo(context) ?: return false
        // Server version 3 against accepted version 2 gives true. With no stored info, the answer
        // is false.
        return info.agreementVersion > versionHandler.getAgreedVersion(context)
    }

    fun hasNewPublisher(context: Context): Boolean {
        val info = getLatestComplianceInfo(context) ?: return false
        // An empty server publisher is never new. Otherwise any difference counts, including the
        // empty publisher of a user who never accepted.
        return info.publisher.isNotEmpty() && info.publisher != versionHandler.getAgreedPublisher(context)
    }

    /**
     * Without stored info, the agreement is built from an empty JSON object.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement = Agreement(getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject()))

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement = MRGSGDPRAcceptedAgreement(
        versionHandler.getAgreedVersion(context),
        versionHandler.getAgreementTime(context),
        versionHandler.getAgreedPublisher(context),
        versionHandler.isAdvertisingAccepted(context),
    )

    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean) {
        versionHandler.setAgreed(context, version, publisher, withAdvertising)
    }

    /**
     * Accepts the version the server offers now, without the screen, and sends the accept event.
     */
    fun acceptCurrentAgreement(context: Context, projectId: String, withAdvertising: Boolean) {
        val info = getLatestComplianceInfo(context)
        val version = getAgreementVersion(context)
        setAgreedVersion(context, version, info?.publisher, withAdvertising)
        // The country comes from the compliance info, or from the device locale when none is
        // stored.
        val country = info?.country ?: Locale.getDefault().country
        eventManager.sendAcceptAgreementEvent(projectId, version, country, withAdvertising)
    }

    /**
     * Clears the whole "mrgsgdpr" file: both the acceptance and the latest compliance info.
     */
    fun reset(context: Context) {
        VersionHandler.prefs(context).edit().clear().apply()
    }

    companion object {
        const val LATEST_COMPLIANCE = "latest_compliance"
    }
}
