/*
 * Wraps the Play Billing client so purchase tracking can learn which in-app and subscription
 * purchases the user owns and can look up their product details. start connects the client and
 * collects resume events; a successful setup, each resume and each purchase update all lead to
 * checkPurchases. checkPurchases queries both product types in parallel under a mutex and hands
 * the combined receipts to the registered listener. stop cancels the resume collection and ends
 * the connection, and an atomic flag lets each of start and stop act only on a real state change.
 * Product lookups use the same bridge from billing callbacks to suspended coroutines.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Application
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.payautotracker.BillingClientAdapter
import games.my.mrgs.internal.payautotracker.Product
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.Receipt
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.Pair

/**
 * Serves as its own BillingClientStateListener, so connection results from startConnection arrive
 * in onBillingSetupFinished and onBillingServiceDisconnected below.
 */
internal class GoogleBillingAdapter(
    context: Context,
    private val scope: CoroutineScope
) : BillingClientAdapter, BillingClientStateListener {

    /**
     * Registered on the application in init, so resume events from any activity reach it, but its
     * onResumeEvent is collected only between start and stop.
     */
    private val androidLifecycleEvents = AndroidLifecycleEvents()
    private val billingClient: BillingClient
    /**
     * Must be set before a check runs, because checkPurchases skips the whole query and reports
     * nothing while this is null.
     */
    private var listener: BillingClientAdapter.BillingUpdatesListener? = null
    /**
     * Serializes purchase checks, so overlapping triggers such as setup, a resume and a purchase
     * update report receipts one run at a time rather than interleaved.
     */
    private val checkPurchasesMutex = Mutex()
    /**
     * Starts as true, so the first start wins its compareAndSet and a following stop can then flip
     * it back.
     */
    private var isStopped = AtomicBoolean(true)
    private var resumeJob: Job? = null

    init {
        // Purchase updates are routed to onPurchasesUpdated, which ignores their payload and
        // requeries everything.
        billingClient = BillingClient.newBuilder(context)
            .setListener(::onPurchasesUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(androidLifecycleEvents)
    }
    override val paymentSource = PaymentSource.GOOGLE

    override fun setListener(listener: BillingClientAdapter.BillingUpdatesListener) {
        this.listener = listener
    }

    override fun start() {
        // A second start without a stop in between fails this compareAndSet, so no second
        // connection or second resume collector is created.
        if (isStopped.compareAndSet(true, false)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#start")
            billingClient.startConnection(this)
            // Each resume event triggers a full purchase check for as long as this job lives,
            // which is until stop cancels it.
            resumeJob = scope.launch(Dispatchers.Default) {
                androidLifecycleEvents.onResumeEvent.collect {
                    onActivityResumed()
                }
            }
        }
    }

    override fun stop() {
        // Mirrors start: a stop on an already stopped adapter does nothing, so endConnection is
        // called at most once per start.
        if (isStopped.compareAndSet(false, true)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#stop")
            resumeJob?.cancel()
            resumeJob = null
            billingClient.endConnection()
        }
    }

    override fun isStopped(): Boolean {
        return isStopped.get()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingSetupFinished: $result")
        // A failed setup is only logged; no check runs then, but later resumes and purchase
        // updates still call checkPurchases.
        if (result.responseCode == BillingResponseCode.OK) {
            checkPurchases()
        }
    }

    /**
     * Nothing beyond logging happens here.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingServiceDisconnected")
    }

    private fun onActivityResumed() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onActivityResumed")
        checkPurchases()
    }

    /**
     * Runs without waiting for the result, so callers return at once while the query and the
     * listener callback happen later on a background dispatcher.
     */
    private fun checkPurchases() {
        scope.launch(Dispatchers.Default) {
            checkPurchasesMutex.withLock {
                // The listener is read inside the lock, so each run uses whichever listener is set
                // when it acquires the lock.
                val listener = listener ?: return@withLock
                listener.onReceiptsUpdated(queryPurchasesAsync())
            }
        }
    }

    /**
     * Both queries run concurrently as async children on IO, and the result lists INAPP receipts
     * first, then SUBS.
     */
    private suspend fun queryPurchasesAsync(): List<Receipt> {
        return withContext(Dispatchers.IO) {
            val inapps = async {
                MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]")
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                // Turns the callback into a suspension; resume is called only while the
                // continuation is still active, so a cancelled check gets no late result.
                suspendCancellableCoroutine<List<GoogleReceipt>> { continuation ->
                    billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
                            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]: $result, purchases: ${purchases.size}}")
                            val results = mutableListOf<GoogleReceipt>()
                            // A non-OK response gives an empty list, so the listener sees a failed
                            // query the same as having no purchases of that type.
                            if (result.responseCode == BillingResponseCode.OK && purchases.isNotEmpty()) {
                                purchases.forEach { purchase ->
                                    results.add(GoogleReceipt(purchase, ProductType.INAPP))
                                }
                            }
                            if (continuation.isActive) {
                                continuation.resume(results)
                            }
                        }
                    })
                }
            }
            val subs = async {
                MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]")
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                suspendCancellableCoroutine<List<GoogleReceipt>> { continuation ->
                    billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
                            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]: $result, purchases: ${purchases.size}}")
                            val results = mutableListOf<GoogleReceipt>()
                            if (result.responseCode == BillingResponseCode.OK && purchases.isNotEmpty()) {
                                purchases.forEach { purchase ->
                                    results.add(GoogleReceipt(purchase, ProductType.SUBS))
                                }
                            }
                            if (continuation.isActive) {
                                continuation.resume(results)
                            }
                        }
                    })
                }
            }
            inapps.await() + subs.await()
        }
    }

    /**
     * Neither the result code nor the purchase list is used; a requery reports every owned
     * purchase, not just the changed ones.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling], onPurchasesUpdated: $result, purchases: ${purchases?.size}")
        checkPurchases()
    }

    override suspend fun queryProducts(productIds: List<String>, productType: ProductType): List<Product> {
        return withContext(Dispatchers.IO) {
            // Each id becomes one product entry of the same type, and every returned detail is
            // wrapped as a GoogleProduct.
            queryProductDetails(productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType.toGoogleProductType())
                    .build()
            }).map(::GoogleProduct)
        }
    }

    override suspend fun queryProducts(receipts: List<Receipt>): List<Pair<Receipt, List<Product>>> {
        return withContext(Dispatchers.IO) {
            // An empty input returns early, so no billing call is made for it.
            if (receipts.isEmpty()) return@withContext emptyList()
            coroutineScope {
                val inapps = async {
                    // Ids are deduplicated across receipts, e.g. two INAPP receipts both holding
                    // "a" lead to one request for "a".
                    val productIds = receipts.filter { receipt ->
                        receipt.productType == ProductType.INAPP
                    }.flatMap { receipt ->
                        receipt.productIds
                    }.distinct()
                    queryProductDetails(productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(ProductType.INAPP.toGoogleProductType())
                            .build()
                    })
                }
                val subs = async {
                    val productIds = receipts.filter { receipt ->
                        receipt.productType == ProductType.SUBS
                    }.flatMap { receipt ->
                        receipt.productIds
                    }.distinct()
                    queryProductDetails(productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(ProductType.SUBS.toGoogleProductType())
                            .build()
                    })
                }
                // Details are keyed by product id; if the same id came back from both queries, the
                // SUBS entry overwrites the INAPP one.
                val results = (inapps.await() + subs.await()).associateBy { it.productId }
                // Output keeps the receipt order, and ids without returned details are dropped,
                // e.g. ids ["a","b"] with details only for "a" give the pair (receipt, [a]).
                receipts.map { receipt ->
                    receipt to receipt.productIds.mapNotNull { productId ->
                        results[productId]?.let(::GoogleProduct)
                    }
                }
            }
        }
    }

    private suspend fun queryProductDetails(products: List<QueryProductDetailsParams.Product>): List<ProductDetails> {
        return withContext(Dispatchers.IO) {
            // An empty product list skips the billing call and returns no details.
            if (products.isEmpty()) return@withContext emptyList()
            suspendCancellableCoroutine { continuation ->
                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()
                billingClient.queryProductDetailsAsync(queryParams, object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult) {
                        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryProducts: $result, details: $details")
                        if (continuation.isActive) {
                            // The details list is returned whatever the response code; a failed
                            // query still resumes the caller rather than throwing.
                            continuation.resume(details.productDetailsList)
                        }
                    }
                })
            }
        }
    }

    private fun ProductType.toGoogleProductType(): String {
        // This when covers every ProductType case, so adding a new type forces a matching billing
        // type here.
        return when (this) {
            ProductType.INAPP -> BillingClient.ProductType.INAPP
            ProductType.SUBS -> BillingClient.ProductType.SUBS
        }
    }
}
