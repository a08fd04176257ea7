package games.my.mrgs.internal.payautotracker

import games.my.mrgs.internal.bus.data.PaymentSource

/**
 * A store's billing client as the tracker uses it: it pushes the owned receipts to the listener
 * and looks up product details.
 */
interface BillingClientAdapter {
    val paymentSource: PaymentSource

    fun setListener(listener: BillingUpdatesListener)

    fun start()

    fun stop()

    fun isStopped(): Boolean

    suspend fun queryProducts(productIds: List<String>, productType: ProductType): List<Product>

    suspend fun queryProducts(receipts: List<Receipt>): List<Pair<Receipt, List<Product>>>

    fun interface BillingUpdatesListener {
        fun onReceiptsUpdated(receipts: List<Receipt>)
    }
}
