/*
 * Adapts a ComplianceInfo to MRGSGDPRAgreement. Version, date and publisher are copied once at
 * construction, while regulation is worked out again on every read.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

internal class Agreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    override val version: Int = compliance.agreementVersion
    override val date: Long = compliance.agreementTime
    override val publisher: String = compliance.publisher

    override val regulation: MRGSGDPRRegulation
        get() = when {
            compliance.isUnderPIPA -> MRGSGDPRRegulation.PIPA
            compliance.isUnderGDPR -> MRGSGDPRRegulation.GDPR
            else -> MRGSGDPRRegulation.NONE
        }

    override fun toString(): String {
        return "Agreement(version=${compliance.agreementVersion}, date=${compliance.agreementTime}, publisher='${compliance.publisher}'regulation=$regulation, )"
    }
}
