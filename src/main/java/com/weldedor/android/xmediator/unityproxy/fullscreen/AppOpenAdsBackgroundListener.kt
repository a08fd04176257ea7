/*
 * Adapts app-open SDK callbacks to a UnityFullScreenListener, relaying each one through
 * backgroundThreadExecutor. Inside the relayed block, the SDK entities (ShowError, LoadResult,
 * ImpressionData) are turned into DTOs, while placement ids pass through unchanged. The wrapper
 * keeps no state beyond the target listener and the executor.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.AppOpenAds

import java.util.concurrent.Executor

internal class AppOpenAdsBackgroundListener(
    private val appOpenListener: UnityFullScreenListener,
    private val backgroundThreadExecutor: Executor
) : AppOpenAds.Listener {

    /**
     * The expression bodies return the Unit from runOnBackgroundThread, so each override matches
     * the Unit return of the listener interface.
     */
    override fun onFailedToShow(placementId: String, showError: ShowError) =
        runOnBackgroundThread { appOpenListener.onFailedToShow(placementId, showError.toDto()) }

    override fun onDismissed(placementId: String) =
        runOnBackgroundThread { appOpenListener.onDismissed(placementId) }

    /**
     * LoadResultDto.from runs on the executor's thread, not on the thread that delivered the SDK
     * callback.
     */
    override fun onLoaded(placementId: String, loadResult: LoadResult) =
        runOnBackgroundThread { appOpenListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }

    override fun onShowed(placementId: String) =
        runOnBackgroundThread { appOpenListener.onShowed(placementId) }

    override fun onClicked(placementId: String) =
        runOnBackgroundThread { appOpenListener.onClicked(placementId) }

    override fun onImpression(placementId: String, impressionData: ImpressionData) =
        runOnBackgroundThread { appOpenListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }
}
