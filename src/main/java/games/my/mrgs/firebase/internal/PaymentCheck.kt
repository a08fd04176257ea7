/*
 * Reads a JSON payment-check response, giving PaymentCheckHandler its purchase flags and product
 * list. The two flags are read once at construction and default to false. isFirstClientValidation
 * and getProducts read the JSON again on each call.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import org.json.JSONObject

@Deprecated(message = "Remove it after migration MRGSBilling google implementation to event bus")
internal class PaymentCheck(private val json: JSONObject) {

    val isTestPurchase = json.optBoolean("isTestPurchase", false)
    val isFirstPaymentUser = json.optBoolean("isFirstPaymentUser", false)
    /**
     * A missing status defaults to UNKNOWN's -1, and any negative status returns false. An
     * explicit isFirstClientValidation key takes precedence; otherwise only status 0 counts.
     * {"status":0} gives true, {"status":1} gives false, and
     * {"status":0,"isFirstClientValidation":false} gives false.
     */
    fun isFirstClientValidation(): Boolean {
        val status = json.optInt("status", PaymentStatus.UNKNOWN.code)
        if (status < 0) return false

        return if (json.has("isFirstClientValidation")) {
            json.optBoolean("isFirstClientValidation", false)
        } else {
            status == PaymentStatus.OK.code
        }
    }

    /**
     * Returns an empty list when "products" is absent or not an array. An entry that is not an
     * object with the required keys throws, and is logged and skipped so the other entries are
     * still returned.
     */
    fun getProducts(): List<Product> {
        val products = mutableListOf<Product>()
        if (json.has("products")) {
            val productsJson = json.optJSONArray("products")
            if (productsJson != null) {
                for (i in 0 until productsJson.length()) {
                    try {
                        val productJson = productsJson.optJSONObject(i)
                        products.add(Product(productJson))
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSFirebase error: $e")
                    }
                }
            }
        }
        return products
    }

    override fun toString(): String {
        return json.toString()
    }

    enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2);
    }

    /**
     * productId, price, currency and paymentAmount use getX, which throws when a key is absent or
     * has the wrong type. quantity falls back to 1.
     */
    class Product(json: JSONObject) {
        val productId: String = json.getString("productId")
        val price = json.getDouble("price")
        val currency: String = json.getString("currency")
        val paymentAmount = json.getDouble("paymentAmount")
        val quantity = json.optInt("quantity", 1)
    }
}
