/*
 * Adapts interstitial SDK callbacks to a UnityFullScreenListener in the same way as the app-open
 * wrapper. Every callback is relayed through backgroundThreadExecutor, with ShowError, LoadResult
 * and ImpressionData converted to DTOs inside the relayed block and placement ids passed through
 * unchanged. Apart from the target listener and the executor, it keeps no state.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.InterstitialAds

import java.util.concurrent.Executor

internal class InterstitialAdsBackgroundListener(
    private val interstitialListener: UnityFullScreenListener,
    private val backgroundThreadExecutor: Executor
) : InterstitialAds.Listener {

    /**
     * The expression body returns the Unit from runOnBackgroundThread, which satisfies the Unit
     * return of the interface.
     */
    override fun onFailedToShow(placementId: String, showError: ShowError) =
        runOnBackgroundThread { interstitialListener.onFailedToShow(placementId, showError.toDto()) }

    override fun onDismissed(placementId: String) =
        runOnBackgroundThread { interstitialListener.onDismissed(placementId) }

    override fun onLoaded(placementId: String, loadResult: LoadResult) =
        runOnBackgroundThread { interstitialListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }

    override fun onShowed(placementId: String) =
        runOnBackgroundThread { interstitialListener.onShowed(placementId) }

    override fun onClicked(placementId: String) =
        runOnBackgroundThread { interstitialListener.onClicked(placementId) }

    /**
     * ImpressionDataDto.from runs on the executor's thread, which keeps the conversion off the
     * thread that delivered the SDK callback.
     */
    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        runOnBackgroundThread { interstitialListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }
}
