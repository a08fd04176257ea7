/*
 * Lets Java callers fetch compliance data and read the last known result through the MRGSGDPR
 * singleton. Both entry points work only when getInstance returns the internal GDPR type.
 * Otherwise fetchCompliance reports an error to the callback and latestApplicability returns null.
 * Applicability flattens ComplianceInfo fields, plus a few raw JSON keys, into a plain value
 * holder.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.utils.optional.BiConsumer

/**
 * Java bridge that exposes MRGSGDPR compliance details for privacy settings.
 */
object GdprPrivacyBridge {

    /**
     * Requests compliance information for the given MRGS project and reports the result to [callback].
     */
    @JvmStatic
    fun fetchCompliance(
        context: Context,
        projectId: String,
        callback: BiConsumer<Boolean, MRGSError?>
    ) {
        // A failed cast, which includes a null instance, is reported with code -401, and no fetch
        // is started.
        val gdpr = MRGSGDPR.getInstance() as? GDPR
        if (gdpr == null) {
            callback.accept(false, MRGSError(-401, "MRGSGDPR is not available"))
            return
        }

        // Any error from the fetch is replaced by a fixed -402 MRGSError. The callback therefore
        // never receives the original error's details, only success or failure.
        gdpr.fetchComplianceForPrivacy(context, projectId) { success, error ->
            if (error != null) {
                callback.accept(false, MRGSError(-402, "Failed to fetch privacy settings"))
            } else {
                callback.accept(success, null)
            }
        }
    }

    /**
     * Returns the latest compliance information known to MRGSGDPR, if any.
     */
    @JvmStatic
    fun latestApplicability(context: Context): Applicability? {
        val gdprInternal = (MRGSGDPR.getInstance() as? GDPR) ?: return null
        val info = gdprInternal.getLatestComplianceInfo(context) ?: return null

        val json = info.originalJson
        val underGdpr = info.isUnderGDPR
        val underPipa = info.isUnderPIPA
        val underCoppa = info.isUnderCOPPA
        val underCcpa = info.isUnderCCPA
        val underBrazilLgpd = info.isUnderBrazilLGPD
        val skipAge = info.skipAgeGate
        // These keys have no ComplianceInfo field, so they are read straight from originalJson.
        // The value -1 marks an absent or non-numeric key, and region is empty when missing.
        val showUMP = json.optInt("showUmp", -1)
        val showDidomi = json.optInt("shouldShowTcf", -1)
        val agreementVersion = info.agreementVersion
        val country = info.country
        val region = json.optString("region")
        val city = info.city

        return Applicability(
            underGdpr,
            underPipa,
            underCoppa,
            underCcpa,
            underBrazilLgpd,
            skipAge,
            showUMP,
            showDidomi,
            agreementVersion,
            country,
            region,
            city
        )
    }

    /**
     * The values are fixed at construction and keep no link back to the ComplianceInfo they were
     * taken from.
     */
    class Applicability(
        val underGdpr: Boolean,
        val underPipa: Boolean,
        val underCoppa: Boolean,
        val underCcpa: Boolean,
        val underBrazilLgpd: Boolean,
        val skipAgeGate: Boolean,
        val showUmp: Int,
        val showDidomi: Int,
        val agreementVersion: Int,
        val country: String,
        val region: String,
        val city: String
    )
}
