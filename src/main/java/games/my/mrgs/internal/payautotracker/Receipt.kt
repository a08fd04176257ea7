package games.my.mrgs.internal.payautotracker

import org.json.JSONObject

/**
 * One store purchase as the tracker keeps, stores and validates it.
 */
interface Receipt {
    /** Stable id of the purchase, used for the validated list and the unsent file name. */
    val id: String
    val productType: ProductType
    val productIds: List<String>
    val purchaseToken: String
    val purchaseTime: Long

    fun originalJson(): JSONObject?
    fun orderId(): String?
    fun signature(): String?

    /** The form kept in the unsent store. */
    fun toJson(): JSONObject
}
