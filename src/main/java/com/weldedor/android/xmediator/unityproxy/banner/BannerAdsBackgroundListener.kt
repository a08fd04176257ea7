/*
 * Wraps a Unity-facing banner listener so that it can receive the core SDK's banner callbacks.
 * Each callback converts its core entity to a DTO and hands the call to the injected executor, so
 * the Unity listener runs on that executor's threads instead of the caller's thread.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.BannerAds
import java.util.concurrent.Executor

internal class BannerAdsBackgroundListener(
    private val bannerAdsListener: UnityBannerAdsListener,
    private val backgroundThreadExecutor: Executor
) : BannerAds.Listener {

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        // The DTO conversion sits inside the block, so LoadResultDto.from runs on the executor's
        // thread, not on the thread that delivered the callback.
        runOnBackgroundThread { bannerAdsListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }
    }

    override fun onClicked(placementId: String) {
        runOnBackgroundThread { bannerAdsListener.onClicked(placementId) }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnBackgroundThread { bannerAdsListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }
    }

    /**
     * Whether delivery order and threading are preserved depends on the supplied executor.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute {
            block()
        }
    }
}
