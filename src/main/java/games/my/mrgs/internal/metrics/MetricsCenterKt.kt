/*
 * Turns finished transfer uploads into validated-purchase events. Each tag in the parser map gets
 * its own transfer-manager delegate registered on the core. When an upload with that tag finishes,
 * the delegate passes the raw reply and the original request parameters to that tag's parser. It
 * then dispatches the result through CoreDispatcher; failed uploads produce nothing.
 */
package games.my.mrgs.internal.metrics

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDispatcher

private const val TAG = "MRGSMetricsCenter"

class MetricsCenterKt(private val purchaseParsers: Map<String, PurchaseResponseParser>) {

    /**
     * The default wiring maps only the Android payments tag to the Google parser.
     */
    constructor() : this(
        mapOf(
            "payments_android_purchase" to GooglePurchaseResponseParser()
        )
    )

    fun register(core: MRGServiceImpl) {
        for ((tag, parser) in purchaseParsers) {
            core.registerTransferManagerDelegate(tag, object: MRGSTransferManager.MRGSTransferManagerDelegate {

                override fun uploadFinished(loadData: String?, originalParams: MRGSMap?) {
                    // Empty replies or missing request parameters are dropped silently.
                    if (loadData.isNullOrEmpty() || originalParams == null) return
                    // Only requests flagged as statOnly are reported as validated purchases
                    if (originalParams.getFromPath("POST", "statOnly") != true) return

                    try {
                        CoreDispatcher.dispatchValidatedPurchase(parser.parse(loadData, originalParams))
                    } catch (e: Throwable) {
                        MRGSLog.error("$TAG couldn't handle $tag response, cause: ", e)
                    }
                }

                override fun uploadFailed(
                    item: MRGSMap?,
                    error: String?,
                    originalParams: MRGSMap?
                ) {
                }
            })
        }
    }   
}
