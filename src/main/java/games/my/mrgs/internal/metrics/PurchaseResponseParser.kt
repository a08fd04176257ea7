/*
 * Contract for turning a transfer reply plus its request parameters into a validated purchase;
 * implementations may throw on malformed input.
 */
package games.my.mrgs.internal.metrics

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.bus.data.ValidatedPurchase

interface PurchaseResponseParser {
    @Throws(Exception::class)
    fun parse(loadData: String, originalParams: MRGSMap): ValidatedPurchase
}
