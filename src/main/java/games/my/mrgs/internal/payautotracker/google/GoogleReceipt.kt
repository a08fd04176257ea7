/*
 * Wraps a Play Billing Purchase with its product type as a Receipt. toJson writes the raw purchase
 * JSON, the signature and the type key, and the secondary constructor rebuilds a receipt from
 * those three keys.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.Purchase
import games.my.mrgs.MRGS
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.Receipt
import org.json.JSONObject

internal class GoogleReceipt(
    private val purchase: Purchase,
    private val type: ProductType,
) : Receipt {
    /**
     * Computed once at construction from the purchase token, so receipts with the same token get
     * the same id.
     */
    override val id: String = MRGS.sha256Hex(purchase.purchaseToken)

    /**
     * Throws JSONException if a key is missing, and IllegalStateException if product_type matches
     * no ProductType key.
     */
    constructor(json: JSONObject) : this(
        Purchase(json.getString("original_json"), json.getString("signature")),
        json.getString("product_type").let { key ->
            ProductType.entries.find { it.key == key } ?: error("Unknown type: $key")
        }
    )

    /**
     * Parses a new JSONObject from the stored string on every call.
     */
    override fun originalJson(): JSONObject = JSONObject(purchase.originalJson)
    override fun orderId(): String? = purchase.orderId
    override fun signature(): String = purchase.signature
    override val productType: ProductType get() = type
    override val productIds: List<String> get() = purchase.products
    override val purchaseToken: String get() = purchase.purchaseToken
    override val purchaseTime: Long get() = purchase.purchaseTime

    override fun toJson(): JSONObject = JSONObject().apply {
        put("original_json", purchase.originalJson)
        put("signature", purchase.signature)
        put("product_type", type.key)
    }
}
