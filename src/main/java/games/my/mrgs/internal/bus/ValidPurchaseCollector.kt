/*
 * Wraps a flow collector and forwards only values whose purchase status is not INVALID; each value
 * is cast to ValidatedPurchase first.
 */
package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ValidatedPurchase

import kotlinx.coroutines.flow.FlowCollector

class ValidPurchaseCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val purchase = value as ValidatedPurchase
        if (purchase.status != ValidatedPurchase.PaymentStatus.INVALID) {
            collector.emit(value)
        }
    }

}
