package games.my.mrgs.gdpr

import androidx.annotation.Keep

/**
 * What the user has accepted: the agreement version (0 when never accepted), the time of acceptance in seconds,
 * the publisher and whether advertising was allowed.
 */
@Keep
class MRGSGDPRAcceptedAgreement(
    val version: Int,
    val time: Long,
    val publisher: String,
    val isAdvertisingAccepted: Boolean,
) {
    override fun toString(): String =
        "MRGSGDPRAcceptedAgreement(version=$version, time=$time, publisher='$publisher', isAdvertisingAccepted=$isAdvertisingAccepted)"
}
