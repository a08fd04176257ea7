/*
 * Captures in-app purchase receipts reported by a billing adapter, stores them until they are
 * validated, and sends them to a validation API. The adapter's listener calls onReceiptsUpdated,
 * which first takes a mutex to drop receipts already validated or already stored, save the new
 * ones and claim their tokens. It then queries products and posts at most five validations at a
 * time. Finally, under the mutex again, it dispatches successful receipts as ValidatedPurchase
 * events, records them as validated and deletes their unsent copies. The mutex guards storage and
 * the shared processingTokens set across overlapping updates.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUsers
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.payautotracker.google.GoogleApi
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.GoogleStorage
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.utils.MRGSFileManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Built only through create. The init block registers the listener and starts storage preparation
 * on the given scope.
 */
class InAppPurchaseTracker private constructor(
    private val scope: CoroutineScope,
    internal val billingClient: BillingClientAdapter,
    private val storage: Storage,
    internal val api: Api,
) {

    companion object {
        @JvmStatic
        fun create(context: Context, projectId: String, host: MRGSHost, platform: MRGSPlatform): InAppPurchaseTracker? {
            // Any exception while building the Android dependencies is logged, and create returns
            // null instead of throwing.
            return try {
                when (platform) {
                    MRGSPlatform.ANDROID -> {
                        // SupervisorJob keeps one failed launch from cancelling the scope, so
                        // later receipt updates are still handled.
                        val scope = CoroutineScope(
                            SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSInAppPurchaseTracker")
                        )
                        val billingClient = GoogleBillingAdapter(context, scope)
                        val storageFile =
                            File(MRGSFileManager.getWritableAppPath(context), "purchase_autotracker/google")
                        // The bytes of this decoded string become the storage key.
                        val storageKeyString = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
                        val storage = GoogleStorage(storageFile, storageKeyString.toByteArray())
                        val api = GoogleApi(projectId, host)
                        InAppPurchaseTracker(scope, billingClient, storage, api)
                    }
                    else -> {
                        MRGSLog.d("MRGSInAppPurchaseTracker is not supported for $platform")
                        null
                    }
                }
            } catch (e: Throwable) {
                MRGSLog.error("Couldn't create MRGSInAppPurchaseTracker for $platform, cause: ", e)
                null
            }
        }
    }

    private val mutex = Mutex()
    /**
     * Purchase tokens currently being validated, read and changed only under mutex, so overlapping
     * updates never send the same token twice.
     */
    private val processingTokens = mutableSetOf<String>()

    init {
        billingClient.setListener(::onReceiptsUpdated)
        // Preparation is launched asynchronously and is not awaited before receipts can arrive.
        scope.launch {
            storage.prepare()
        }
    }

    /**
     * The listener is registered at construction, but receipts only flow after the adapter is
     * started.
     */
    fun startTracking() {
        MRGSLog.d("MRGSInAppPurchaseTracker#startTracking")
        billingClient.start()
    }

    fun stopTracking() {
        MRGSLog.d("MRGSInAppPurchaseTracker#stopTracking")
        billingClient.stop()
    }

    private fun onReceiptsUpdated(receipts: List<Receipt>) {
        scope.launch {
            val receiptsToValidate = prepareReceipts(receipts)
            // With nothing new or unclaimed there is no network work.
            if (receiptsToValidate.isEmpty()) {
                return@launch
            }

            val responses = validateReceipts(receiptsToValidate)
            mutex.withLock {
                val successIds = mutableSetOf<String>()
                val successReceipts = mutableListOf<Receipt>()

                // Every claimed token is released, failures included. A receipt that fails
                // validation stays in the unsent store and is retried on the next update.
                for (receipt in receiptsToValidate) {
                    val token = receipt.purchaseToken
                    processingTokens.remove(token)
                    if (responses.containsKey(token)) {
                        try {
                            val orderId = receipt.orderId()
                            // A validated receipt without an order id is still marked validated
                            // but dispatches no event.
                            if (!orderId.isNullOrEmpty()) {
                                val item = ValidatedPurchase(
                                    billingClient.paymentSource,
                                    orderId,
                                    token,
                                    requireNotNull(responses[token]).toString()
                                )
                                CoreDispatcher.dispatchValidatedPurchase(item)
                            }
                            successIds.add(receipt.id)
                            successReceipts.add(receipt)
                        } catch (e: Throwable) {
                            MRGSLog.error("MRGSInAppPurchaseTracker couldn't consume receipt cause: $receipt, error: ", e)
                        }
                    }
                }

                // Both storage updates happen under the same lock, so prepareReceipts never reads
                // a store with ids recorded but unsent copies not yet removed.
                storage.addValidatedReceiptIds(successIds)
                storage.removeUnsentReceipts(successReceipts)
            }
        }
    }

    /**
     * Storage access runs on the IO dispatcher because it may block.
     */
    private suspend fun prepareReceipts(receipts: List<Receipt>): List<Receipt> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val validatedReceiptsIds = storage.readValidatedReceiptIds()
            val unsentReceipts = storage.readUnsentReceipts()
            val unsentReceiptsTokens = unsentReceipts.map { it.purchaseToken }.toSet()

            // A receipt is new when its id is not among the validated ids and its token is not
            // among the stored unsent tokens. For example, incoming A with an already validated id
            // and B with an already stored token give no new receipts. B is still returned below
            // through unsentReceipts.
            val newUnsentReceipts = receipts.filter { item ->
                if (item.productType == ProductType.SUBS) {
                    // Subscriptions without an order id are skipped
                    val orderId = item.orderId()
                    if (orderId.isNullOrEmpty()) {
                        return@filter false
                    }
                }
                try {
                    !validatedReceiptsIds.contains(item.id) && !unsentReceiptsTokens.contains(item.purchaseToken)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSInAppPurchaseTracker#prepareReceipts failed, cause: ", e)
                    false
                }
            }

            // Receipts are saved before validation, so they survive a failed request or a restart.
            if (newUnsentReceipts.isNotEmpty()) {
                storage.writeUnsentReceipts(newUnsentReceipts)
            }

            (newUnsentReceipts + unsentReceipts)
                .filter { receipt ->
                    if (!processingTokens.contains(receipt.purchaseToken)) {
                        // Claiming tokens here also drops repeated tokens in the combined list and
                        // any receipt that another update is already validating.
                        processingTokens.add(receipt.purchaseToken)
                        true
                    } else {
                        false
                    }
                }
        }
    }

    private suspend fun validateReceipts(receiptsToSend: List<Receipt>): Map<String, JSONObject> = supervisorScope {
        // Caps concurrent api.validatePurchase calls at five. Any extra coroutines wait for a
        // permit.
        val limit = 5
        val limitSemaphore = Semaphore(limit)

        // If the product query fails, nothing is validated, and all claimed receipts are released
        // later as unvalidated.
        val receiptsToProducts = try {
            billingClient.queryProducts(receiptsToSend)
        } catch (e: Exception) {
            MRGSLog.error(
                "MRGSInAppPurchaseTracker couldn't validate receipt, cause: #queryProducts thrown exception: ", e
            )
            emptyList()
        }

        // Shared device and app data is read once per batch, not once per receipt. Any of these
        // values may be null.
        val application = MRGSApplication.getInstance() as? MRGSApplicationImpl
        val appVersionName = application?.applicationVersion
        val appVersionBuild = application?.applicationBuild
        val installSource = application?.installerAppPackage
        val device = MRGSDevice.getInstance()
        val appsflyerId = DeviceUtils.getAppsFlyerId()
        val deviceId = device.getDeviceId()
        val country = device.country
        val idfa = DeviceUtils.getAdvertisingId()
        val idfv = DeviceUtils.getVendorId()
        val userId = MRGSUsers.getInstance().currentUserId

        // supervisorScope keeps one failing async from cancelling its siblings, and
        // validatePurchase also catches its own exceptions.
        val deferredResponses = receiptsToProducts.map {
            async {
                validatePurchase(
                    it,
                    limitSemaphore,
                    userId,
                    appsflyerId,
                    deviceId,
                    idfa,
                    idfv,
                    country,
                    installSource,
                    appVersionName,
                    appVersionBuild,
                )
            }
        }

        // Only successful validations remain, keyed by purchase token, and that key is what
        // onReceiptsUpdated checks.
        deferredResponses.awaitAll().filterNotNull().toMap()
    }

    private suspend fun validatePurchase(
        pair: Pair<Receipt, List<Product>>,
        limiter: Semaphore,
        userId: String?,
        appsflyerId: String?,
        deviceId: String?,
        idfa: String?,
        idfv: String?,
        country: String?,
        installSource: String?,
        appVersionName: String?,
        appVersionBuild: String?,
    ): Pair<String, JSONObject>? {
        val (receipt, products) = pair
        // Receipts with no matching products are skipped and stay unsent.
        if (products.isEmpty()) {
            MRGSLog.d(
                "MRGSInAppPurchaseTracker couldn't validate receipt, cause:" +
                " Google didn't return products for $receipt"
            )
            return null
        }
        return try {
            // The permit is held only while the event is built and the request is made.
            limiter.withPermit {
                val event = InAppPurchaseEvent(products, receipt) {
                    this.userId = userId
                    this.appsflyerId = appsflyerId
                    this.deviceId = deviceId
                    this.idfa = idfa
                    this.idfv = idfv
                    localeCountryCode = country
                    installerSource = installSource
                    this.appVersionName = appVersionName
                    this.appVersionBuild = appVersionBuild
                }
                val result = api.validatePurchase(event)
                if (result.isSuccessful) {
                    MRGSLog.d("MRGSInAppPurchaseTracker receipt was validated successfully: $receipt")
                    // A successful result must carry a server response. If it does not,
                    // requireNotNull throws and the catch below returns null.
                    receipt.purchaseToken to requireNotNull(result.serverResponse)
                } else {
                    MRGSLog.d("MRGSInAppPurchaseTracker receipt wasn't validated cause: $receipt, error: ${result.error}")
                    null
                }
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSInAppPurchaseTracker receipt wasn't validated cause: $receipt, error: ", e)
            null
        }
    }
}
