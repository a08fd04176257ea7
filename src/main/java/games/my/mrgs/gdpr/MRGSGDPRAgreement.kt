package games.my.mrgs.gdpr

import androidx.annotation.Keep

/**
 * The agreement offered to the user: its version and date, the publisher and the regulation.
 */
@Keep
interface MRGSGDPRAgreement {
    val version: Int
    val date: Long
    val publisher: String
    val regulation: MRGSGDPRRegulation
}
