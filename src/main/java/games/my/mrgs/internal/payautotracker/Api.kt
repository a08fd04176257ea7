/*
 * Declares the suspending purchase-validation call and its result type. The private constructor
 * and the two factories make every result carry the receipt together with either the server's JSON
 * response or an error, never both.
 */
package games.my.mrgs.internal.payautotracker

import games.my.mrgs.MRGSError
import org.json.JSONObject

interface Api {
    suspend fun validatePurchase(purchaseEvent: InAppPurchaseEvent): ValidationResult

    class ValidationResult private constructor(
        val receipt: Receipt,
        val serverResponse: JSONObject?,
        val error: MRGSError?
    ) {
        /**
         * false, если есть error не null
         */
        val isSuccessful: Boolean get() = error == null

        companion object {
            /**
             * A success always has a non-null response and no error, so isSuccessful is true.
             */
            fun success(receipt: Receipt, response: JSONObject): ValidationResult {
                return ValidationResult(receipt, response, null)
            }

            fun failure(receipt: Receipt, error: MRGSError): ValidationResult {
                return ValidationResult(receipt, null, error)
            }
        }
    }
}
