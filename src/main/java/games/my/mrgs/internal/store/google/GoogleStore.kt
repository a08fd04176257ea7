/*
 * Gets the user's country from Google Play Billing: it connects the billing client when it is not
 * ready, then asks for the billing config, and turns both callbacks into suspension with
 * CompletableDeferred. A BILLING_UNAVAILABLE setup marks the store unavailable for the life of
 * this instance; other failures throw but leave it available. Only a non-empty country code is
 * cached for getLastKnownCountryCode.
 */
package games.my.mrgs.internal.store.google

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams

import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.store.StoreId

import kotlinx.coroutines.CompletableDeferred

/**
 * Google Play: the country comes from Play Billing's billing config.
 */
internal class GoogleStore(context: Context) : Store {

    override val id: StoreId = StoreId.GOOGLE_PLAY_STORE

    /**
     * Built on the application context; its purchase listener ignores updates, since this client
     * is only asked for the billing config.
     */
    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { _, _ -> }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    @Volatile
    private var available = true

    @Volatile
    private var lastKnownCountryCode: String? = null

    override suspend fun getCountryCode(): String? {
        val setup = connect()
        if (setup.responseCode != BillingClient.BillingResponseCode.OK) {
            if (setup.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                available = false
            }
            throw IllegalStateException("Google Play billing isn't ready: ${setup.responseCode} ${setup.debugMessage}")
        }
        val answer = CompletableDeferred<String?>()
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                answer.complete(config?.countryCode)
            } else {
                answer.completeExceptionally(
                    IllegalStateException("Google Play billing config failed: ${result.responseCode} ${result.debugMessage}")
                )
            }
        }
        // A null or empty answer is still returned but does not replace the cached code, so the
        // last good code survives.
        return answer.await().also { if (!it.isNullOrEmpty()) lastKnownCountryCode = it }
    }

    override fun isAvailable(): Boolean = available

    override fun getLastKnownCountryCode(): String? = lastKnownCountryCode

    private suspend fun connect(): BillingResult {
        // Already connected: a synthetic OK skips a new connection.
        if (client.isReady) {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        }
        val setup = CompletableDeferred<BillingResult>()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                setup.complete(result)
            }

            // After setup has finished, this second complete does nothing, so a later disconnect
            // cannot change the result already given.
            override fun onBillingServiceDisconnected() {
                setup.complete(
                    BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .build()
                )
            }
        })
        return setup.await()
    }
}
