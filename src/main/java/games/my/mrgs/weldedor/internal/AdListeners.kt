/*
 * Two ad listeners that pass the same two callbacks to one WeldeDorRevenueTracker. A load result
 * goes to the tracker's onLoadResult. An impression goes to the static trackImpressionRevenue,
 * with the tracker passed in. The rewarded and interstitial listeners differ only in the interface
 * they implement, so a change to how one forwards a callback must be made in both.
 */
package games.my.mrgs.weldedor.internal

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.InterstitialAds
import com.weldedor.android.xmediator.core.api.RewardedAds

/**
 * Hands each rewarded load result and impression to the revenue tracker.
 */
internal class RewardedListener(private val tracker: WeldeDorRevenueTracker) : RewardedAds.Listener {
    override fun onLoaded(placementId: String, loadResult: LoadResult) = tracker.onLoadResult(placementId, loadResult)

    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        WeldeDorRevenueTracker.trackImpressionRevenue(tracker, placementId, impressionData)
}

/**
 * Hands each interstitial load result and impression to the revenue tracker.
 */
internal class InterstitialListener(private val tracker: WeldeDorRevenueTracker) : InterstitialAds.Listener {
    override fun onLoaded(placementId: String, loadResult: LoadResult) = tracker.onLoadResult(placementId, loadResult)

    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        WeldeDorRevenueTracker.trackImpressionRevenue(tracker, placementId, impressionData)
}
