package games.my.mrgs.gdpr

import androidx.annotation.Keep

/**
 * The outcome of showAgreement: why it ended, and the accepted agreement when one was accepted.
 */
@Keep
interface MRGSGDRPShowResult {
    val reason: Reason
    val acceptedAgreement: MRGSGDPRAcceptedAgreement?

    @Keep
    enum class Reason {
        AGREEMENT_ACCEPTED,
        NO_AGREEMENT_UPDATES,
        NOT_COMPLIANT,
    }
}
