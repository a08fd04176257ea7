/*
 * Forwards ad revenue from the XMediatorAds SDK to the MRGS Tracker. Constructing an instance
 * registers rewarded and interstitial listeners; load results go to onLoadResult, and impression
 * data goes to trackImpressionRevenue. Each successful waterfall instance produces an AD_LOADED
 * event with its eCPM in USD, and each impression produces an ad revenue event. Both paths set a
 * DiagnosticInfo flag once tracking succeeds, and every mediation name passes through
 * mapMediationName first.
 */
package games.my.mrgs.weldedor.internal

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.XMediatorAds
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.tracker.Tracker

internal class WeldeDorRevenueTracker {
    /**
     * Built-in mapping from XMediator mediation names to MRGS names, used only when the remote
     * config has no non-empty entry.
     */
    private val mediationNames = mapOf(
        "AppLovin Max" to "ApplovinMax",
        "Unity LevelPlay" to "IronSource",
    )

    init {
        XMediatorAds.getRewarded().addListener(RewardedListener(this))
        XMediatorAds.getInterstitial().addListener(InterstitialListener(this))
    }

    fun onLoadResult(placementId: String, loadResult: LoadResult) {
        // The work is handed to ThreadUtils.invokeInBackground rather than run on the callback's
        // thread.
        ThreadUtils.invokeInBackground {
            trackLoadedRevenue(loadResult, this, placementId)
        }
    }

    fun mapMediationName(mediation: String): String {
        val mediationMapping = MRGSRemoteConfig.instance.latestConfig?.weldeDorConfig?.mediationMapping
        // Lookup order is the remote config mapping, then the built-in map, then the raw name. For
        // example, "Unity LevelPlay" with no remote entry becomes "IronSource", while an unknown
        // "Foo" is returned unchanged.
        return mediationMapping?.optString(mediation).takeUnless(String?::isNullOrEmpty)
            ?: mediationNames[mediation].takeUnless(String?::isNullOrEmpty)
            ?: mediation
    }

    companion object {
        private fun trackLoadedRevenue(loadResult: LoadResult, tracker: WeldeDorRevenueTracker, placementId: String) {
            // Nothing is tracked unless the load as a whole succeeded; failed instances inside a
            // successful waterfall are skipped.
            loadResult.successResultOrNull()?.let {
                try {
                    for (adInstanceResult in loadResult.instances) {
                        if (adInstanceResult is InstanceResult.Success) {
                            val adData = AdEventParams.create(
                                adInstanceResult,
                                placementId,
                                loadResult.waterfallId,
                                loadResult.lifecycleId,
                                loadResult.extras
                            )
                            Tracker.getInstance().trackAdEvent(
                                Tracker.AD_LOADED_EVENT_NAME,
                                adInstanceResult.adNetwork,
                                tracker.mapMediationName(adInstanceResult.mediation),
                                "USD",
                                adInstanceResult.ecpm,
                                adData
                            )
                        }
                    }
                    // This flag is set after the loop even when no instance succeeded; an
                    // exception from any event stops the loop and leaves the flag unset.
                    MRGSIntegrationCheck.getDiagnosticInfo(DiagnosticInfo::class.java)
                        .apply { isLoadedRevenueTracked = true }
                } catch (e: Throwable) {
                    MRGSLog.error("MRGSX3MAds#onAdLoad failed, cause: ", e)
                }
            }
        }

        fun trackImpressionRevenue(tracker: WeldeDorRevenueTracker, placementId: String, data: ImpressionData) {
            try {
                Tracker.getInstance().trackAdRevenue(
                    data.adNetwork,
                    tracker.mapMediationName(data.mediation),
                    "USD",
                    data.revenue,
                    AdEventParams.create(placementId, data)
                )
                // Set only after trackAdRevenue returns; a throw from it or from
                // AdEventParams.create is logged and leaves the flag unset.
                MRGSIntegrationCheck.getDiagnosticInfo(DiagnosticInfo::class.java)
                    .apply { isImpressionRevenueTracked = true }
            } catch (e: Throwable) {
                MRGSLog.error("MRGSX3MAds#onImpressionReceived failed, cause: ", e)
            }
        }
    }
}
