/*
 * Parses a purchase-validation server reply into a status, a send flag and a list of products, and
 * keeps the raw reply text. The outer init reads the JSON once, at construction. A missing status
 * or products key, or a status outside -1..2, makes the constructor throw. Each Product reads its
 * required fields with get calls and gives the optional ones defaults. Product also keeps its own
 * status, which it uses to derive isFirstClientValidation.
 */
package games.my.mrgs.internal.bus.data

import org.json.JSONArray
import org.json.JSONObject

class ValidatedPurchase(
    val paymentSource: PaymentSource,
    val orderId: String,
    val purchaseToken: String,
    val originalServerResponse: String
) {
    enum class PaymentStatus(val code: Int) {
        INVALID(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2),
    }

    class Product(json: JSONObject) {
        private val status: Int
        val productId: String
        val price: Double
        val currency: String
        val quantity: Int
        val paymentAmount: Double
        val isTrialPeriod: Boolean
        val isTestPurchase: Boolean
        val isSubscription: Boolean
        val isNewSubscription: Boolean
        val isFirstPaymentUser: Boolean
        private val firstClientValidation: Boolean?

        init {
            productId = json.getString("productId")
            price = json.getDouble("price")
            currency = json.getString("currency")
            quantity = json.optInt("quantity", 1)
            paymentAmount = json.getDouble("paymentAmount")
            isTrialPeriod = json.optBoolean("isTrialPeriod", false)
            isTestPurchase = json.optBoolean("isTestPurchase", false)
            isSubscription = json.optBoolean("isSubscription", false)
            isNewSubscription = json.optBoolean("isNewSubscription", false)
            isFirstPaymentUser = json.optBoolean("isFirstPaymentUser", false)
            // A missing status defaults to -1, which makes isFirstClientValidation false.
            status = json.optInt("status", PaymentStatus.INVALID.code)
            firstClientValidation = if (json.has("isFirstClientValidation")) json.getBoolean("isFirstClientValidation") else null
        }

        /**
         * Example: status 0 with no isFirstClientValidation key gives true; status 1 with no key
         * gives false; status -1 gives false even if the key says true.
         */
        val isFirstClientValidation: Boolean
            get() {
                if (status < 0) {
                    return false
                }
                if (firstClientValidation != null) {
                    return firstClientValidation
                }
                return status == PaymentStatus.OK.code
            }
    }

    val shouldSendToAppsflyer: Boolean
    val status: PaymentStatus
    val products: List<Product>

    init {
        val json = JSONObject(originalServerResponse)
        // Defaults to true when the sendToAf key is absent.
        shouldSendToAppsflyer = json.optBoolean("sendToAf", true)
        val statusCode = json.getInt("status")
        // Maps the numeric code to PaymentStatus; any other code throws IllegalStateException, and
        // its message carries the raw reply.
        status = when (statusCode) {
            -1 -> PaymentStatus.INVALID
            0 -> PaymentStatus.OK
            1 -> PaymentStatus.ALREADY_EXIST
            2 -> PaymentStatus.EXIST_AND_CLOSED
            else -> error("Unknown status($statusCode) in: $originalServerResponse")
        }
        val jsonArray = json.getJSONArray("products")
        products = buildList(jsonArray.length()) {
            for (i in 0 until jsonArray.length()) {
                add(Product(jsonArray.optJSONObject(i)))
            }
        }
    }

}
