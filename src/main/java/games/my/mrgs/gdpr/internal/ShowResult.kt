/*
 * Carries one show outcome: the reason and, when an agreement was accepted, that agreement.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

internal class ShowResult(
    override val reason: MRGSGDRPShowResult.Reason,
    override val acceptedAgreement: MRGSGDPRAcceptedAgreement?,
) : MRGSGDRPShowResult {
    override fun toString(): String = "ShowResult(reason=$reason, acceptedAgreement=$acceptedAgreement)"
}
