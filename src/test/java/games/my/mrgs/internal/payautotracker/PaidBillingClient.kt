/*
 * A Play Billing client for tests that answers at once with success. It gives the purchases held
 * for each product type and all of the given product details, so the adapter and tracker can run
 * against it without the Play Store. The tests write it into GoogleBillingAdapter's private
 * billingClient field before starting a tracker. After that, every connection, purchase query and
 * product details query is answered synchronously, on the caller's thread. Calls the tracker is
 * not expected to make throw.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter

/**
 * Play Billing set to paid by the tests alone: it owns the purchases the test gives (by product
 * type) and knows the product details the test gives. Put in place of the real client that
 * GoogleBillingAdapter built, so the adapter and the tracker run their own code on it.
 */
class PaidBillingClient(
    val owned: MutableMap<String, List<Purchase>>,
    val products: List<ProductDetails>,
) : BillingClient() {
    /**
     * One OK result shared by every answer the client gives.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    /**
     * Raised after each product details answer has been delivered, so a test that sees it rise
     * knows the listener has already run.
     */
    val productQueries = java.util.concurrent.atomic.AtomicInteger()

    fun installIn(tracker: InAppPurchaseTracker) = GoogleBillingAdapter::class.java.getDeclaredField("billingClient")
        .apply { isAccessible = true }.set(tracker.billingClient, this)

    /**
     * Finishes setup at once with OK on the caller's thread, so the adapter sees a connected
     * client without any waiting.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun endConnection() {}
    /**
     * Always ready and connected, so there is never a disconnected state for the adapter to
     * handle.
     */
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED

    // zza() is the library's (minified) getter of the queried product type.
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, owned[params.zza()].orEmpty().toMutableList())

    /**
     * Gives every known product whatever ids were asked for, and reports no products as unfetched.
     * Choosing which details belong to a purchase is therefore left to the caller.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(ok, QueryProductDetailsResult.create(products, emptyList()))
        productQueries.incrementAndGet()
    }

    /**
     * Reports every feature as supported.
     */
    override fun isFeatureSupported(feature: String): BillingResult = ok
    /**
     * error() throws IllegalStateException, so any call into this or the other unused methods
     * below ends the calling code with that exception.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = error("unused")
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = error("unused")
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = error("unused")
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = error("unused")
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = error("unused")
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = error("unused")
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = error("unused")
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = error("unused")
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = error("unused")
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = error("unused")
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = error("unused")
}
