/*
 * Adapts OnShowListener callbacks to the older delegate. An acceptance passes only the advertising
 * flag, which is false when no accepted agreement is given, and errors are passed on without their
 * details.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

/**
 * Hands the show results to a deprecated MRGSGDPRDelegate.
 */
@Suppress("DEPRECATION")
internal class OnShowListenerAdapter(private val delegate: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {

    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        delegate.userHasAcceptedGDPR(result.acceptedAgreement?.isAdvertisingAccepted == true)
    }

    override fun onAgreementError(error: MRGSError) {
        delegate.errorShowingAgreement()
    }
}
