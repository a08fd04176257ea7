/*
 * Links the SDK's user, consent and validated-purchase streams to the AppsFlyer library.
 * initialize starts coroutines in this object's own scope. One refreshes AppsFlyer additional data
 * and sends a login event on each user change, and one relays consent changes to a settable
 * listener. Two more are optional: one runs uninstall measurement, and one feeds validated
 * purchases that have products through PurchaseFlowCollector into onNewValidatedPurchaseReceived.
 * Each such purchase either goes to AppsFlyer's own purchase validation or is reported as an
 * af_purchase, af_subscribe or af_start_trial event.
 */
package games.my.mrgs.analytics.internal

import android.content.Context

import com.appsflyer.AFPurchaseDetails
import com.appsflyer.AFPurchaseType
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback
import com.appsflyer.AppsFlyerLib

import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.internal.MRGSUsersImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.optional.Consumer

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

internal class AppsFlyerKt : CoroutineScope {

    /**
     * The SupervisorJob keeps a failure in one collector from cancelling the other collectors
     * launched in this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSAppsFlyer")

    /**
     * Read at each consent emission, so it can be set or replaced after initialize; while null,
     * consent changes are dropped.
     */
    var onConsentCollectionChangedListener: Consumer<ConsentStatus>? = null

    /**
     * Each call launches a new set of collectors in the same scope.
     */
    fun initialize(context: Context, appsFlyerParams: MRGSAppsFlyerParams) {
        // Runs once up front so AppsFlyer gets device identifiers even if no user-change event
        // ever arrives.
        updateAdditionalParams()
        launch(Dispatchers.Default) {
            (MRGSUsers.getInstance() as MRGSUsersImpl)
                .onUserChangedEvent
                .distinctUntilChanged()
                .collect {
                    updateAdditionalParams()
                    // Sends nothing when there is no current user id.
                    onUserChanged()
                }
        }
        launch(Dispatchers.Default) {
            CoreDispatcher.onConsentChanged
                .collect { onConsentCollectionChangedListener?.accept(it) }
        }
        if (appsFlyerParams.isUninstallMeasurementEnabled) {
            launch(Dispatchers.Default) { uninstallMeasurement(context) }
        }
        if (appsFlyerParams.isForwardPaymentsEnabled) {
            val diagnostic =
                MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic::class.java)
            diagnostic.forwardPaymentsEnabled()

            // Purchases with an empty product list never reach the collector.
            val filter: suspend (ValidatedPurchase) -> Boolean = { purchase ->
                purchase.getProducts().isNotEmpty()
            }
            launch(Dispatchers.Default) {
                CoreDispatcher.onPurchaseValidated
                    .filter(filter)
                    .collect(PurchaseFlowCollector(this@AppsFlyerKt))
            }
        }
    }

    internal fun onUserChanged() {
        MRGSUsers.getInstance().currentUserId?.let {
            MRGSAnalytics.getInstance().sendEvent("mrgs_user_login", mapOf("mrgs_user_id" to it))
        }
    }

    /**
     * Builds a fresh map on each call and passes it to setAdditionalData. An identifier that is
     * unavailable or null is left out instead of being stored as null. The map is built inside the
     * device-id callback, so AppsFlyer receives it only when that lookup completes.
     */
    internal fun updateAdditionalParams() {
        DeviceUtils.getDeviceIdAsync { deviceId ->
            val data = mutableMapOf<String, Any>()
            deviceId?.let { data.put("mrgs_device_id", it) }
            MRGSUsers.getInstance().currentUserId?.let { data.put("mrgs_user_id", it) }
            if (DeviceUtils.isGaidAvailable())
                DeviceUtils.getGaidInfo()?.id?.let { data.put("advertising_id", it) }
            if (DeviceUtils.isAsidAvailable())
                DeviceUtils.getAsidInfo()?.id?.let { data.put("appset_id", it) }
            if (DeviceUtils.isOaidAvailable())
                DeviceUtils.getOaidInfo()?.id?.let { data.put("oaid", it) }
            if (DeviceUtils.isOdidAvailable())
                DeviceUtils.getOdidInfo()?.id?.let { data.put("odid", it) }
            if (DeviceUtils.isAfidAvailable())
                DeviceUtils.getAfidInfo()?.id?.let { data.put("amazon_advertising_id", it) }
            AppsFlyerLib.getInstance().setAdditionalData(data)
        }
    }

    internal fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSAppsFlyer#onNewValidatedPurchaseReceived: $purchase")
        // latestConfig can be null; in that case the purchase always takes the event path.
        val config = MRGSRemoteConfig.getInstance().latestConfig
        // For example, flag on and source GOOGLE leads to AppsFlyer validation. Flag off, a null
        // config or any other source leads to sendPurchaseEvent.
        if (config != null && config.isAfValidateAndLogInAppPurchaseEnabled &&
            purchase.paymentSource == PaymentSource.GOOGLE
        ) {
            validateAndLogInAppPurchase(purchase)
        } else {
            sendPurchaseEvent(purchase)
        }
    }

    private fun sendPurchaseEvent(
        purchase: ValidatedPurchase,
    ) {
        val orderId = purchase.orderId
        val analytics = MRGSAnalytics.getInstance()
        for (product in purchase.getProducts())
            // Products that are not on their first client validation send no event.
            if (product.isFirstClientValidation) {
                // Set per product before its event; if products have different currencies, the
                // last one sent stays set.
                AppsFlyerLib.getInstance().setCurrencyCode(product.currency)
                val params = mutableMapOf<String, Any?>().apply {
                    put("af_order_id", orderId)
                    put(
                        "af_revenue",
                        if (product.isTestPurchase || product.isTrialPeriod) 0.000 else product.price
                    )
                    put("af_currency", product.currency)
                }
                // Trials get trial_method fields and af_start_trial. Other subscriptions get
                // af_subscribe with new_subscription. Non-subscriptions get af_content_id and
                // af_quantity under af_purchase.
                if (product.isSubscription) {
                    params["af_subscription_id"] = product.productId
                    if (product.isTrialPeriod) {
                        params["trial_method"] = purchase.paymentSource.source
                        params["trial_method_identifier"] = orderId
                        analytics.sendEvent("af_start_trial", params)
                    } else {
                        params["subscription_method"] = purchase.paymentSource.source
                        params["new_subscription"] = product.isNewSubscription
                        analytics.sendEvent("af_subscribe", params)
                    }
                } else {
                    params["af_content_id"] = product.productId
                    params["af_quantity"] = product.quantity
                    analytics.sendEvent("af_purchase", params)
                }
            }
    }

    private fun validateAndLogInAppPurchase(purchase: ValidatedPurchase) {
        // Only the first product is validated; any further products in the purchase are ignored on
        // this path.
        val product = purchase.getProducts().firstOrNull()
        if (product == null) {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: products are empty, skip.")
            return
        }
        if (product.isFirstClientValidation) {
            val productId = product.productId
            val purchaseToken = purchase.purchaseToken
            val type =
                if (product.isSubscription) AFPurchaseType.SUBSCRIPTION else AFPurchaseType.ONE_TIME_PURCHASE

            // No extras or callback are passed, so the outcome is only logged by
            // PurchaseValidationCallback.
            validateAndLogInAppPurchase(AFPurchaseDetails(type, purchaseToken, productId))
        } else {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: already validated, skip.")
        }
    }

    /**
     * Copies extras before adding to them, so the caller's map is untouched. It adds sender, a
     * device id when OpenUDID is known and a non-empty user id, and these overwrite any caller
     * entries with the same keys. The AppsFlyer call happens inside the getOpenUDID callback.
     */
    fun validateAndLogInAppPurchase(
        details: AFPurchaseDetails,
        extras: Map<String, String>? = null,
        callback: AppsFlyerInAppPurchaseValidationCallback? = null,
    ) {
        MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: details - $details, extras - $extras, callback: $callback")

        MRGSDevice.getInstance().getOpenUDID { openUDID ->
            val extrasMutable = extras?.toMutableMap() ?: mutableMapOf()
            extrasMutable["sender"] = "client"
            if (openUDID != null) {
                extrasMutable["mrgs_device_id"] = openUDID
            }
            MRGSUsers.getInstance().currentUserId?.let {
                if (it.isNotEmpty()) extrasMutable["mrgs_user_id"] = it
            }
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
                details,
                extrasMutable,
                PurchaseValidationCallback(callback)
            )
        }
    }

}
