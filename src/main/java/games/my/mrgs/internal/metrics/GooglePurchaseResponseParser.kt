/*
 * Builds a validated Google purchase from a server reply and the request that produced it. The
 * order ID comes from the reply's response.transactionId, and the purchase token from the
 * request's POST parameters. The whole response object is kept as its JSON string. Each of the two
 * values goes through requireNotEmpty with a message naming where it was expected.
 */
package games.my.mrgs.internal.metrics

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.utils.requireNotEmpty
import org.json.JSONException
import org.json.JSONObject

private const val J_TRANSACTION_ID = "transactionId"
private const val J_PURCHASE_TOKEN = "purchaseToken"

class GooglePurchaseResponseParser : PurchaseResponseParser {
    @Throws(JSONException::class)
    override fun parse(loadData: String, originalParams: MRGSMap): ValidatedPurchase {
        // getJSONObject throws JSONException when the top-level response key is absent or not an
        // object.
        val response = JSONObject(loadData).getJSONObject("response")

        val orderId = requireNotEmpty(response.optString(J_TRANSACTION_ID)) {
            "Couldn't parse transactionId from response"
        }

        // The as? cast turns an absent or non-string token into null before the check.
        val purchaseToken = requireNotEmpty(originalParams.getFromPath("POST", J_PURCHASE_TOKEN) as? String) {
            "Couldn't parse purchaseToken from request params"
        }

        return ValidatedPurchase(PaymentSource.GOOGLE, orderId, purchaseToken, response.toString())
    }
}
