/*
 * Wraps a Unity-side rewarded listener as a RewardedAds.Listener. Each callback captures its
 * arguments in a lambda and hands it to the injected executor, so the wrapped listener runs later
 * on whatever thread that executor uses. Three callbacks convert core entities before forwarding:
 * impression data, load results and show errors. The rest pass only the placement id. The order in
 * which the Unity listener sees callbacks depends on the executor and may differ if it runs tasks
 * concurrently.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.RewardedAds
import java.util.concurrent.Executor

/**
 * Decorates a [UnityRewardedAdsListener] converting its callbacks to DTO objects.
 * It also avoids blocking tha main thread when sending the callbacks through the bridge.
 */
internal class RewardedAdsBackgroundListener(
    private val rewardedListener: UnityRewardedAdsListener,
    private val backgroundThreadExecutor: Executor
) : RewardedAds.Listener {
    /**
     * Every callback is passed to backgroundThreadExecutor, so the Unity bridge call does not run
     * on the thread that delivered it.
     */
    override fun onClicked(placementId: String) = runOnBackgroundThread {
        rewardedListener.onClicked(placementId)
    }

    override fun onShowed(placementId: String) = runOnBackgroundThread {
        rewardedListener.onShowed(placementId)
    }

    override fun onImpression(
        placementId: String,
        impressionData: ImpressionData
    ) = runOnBackgroundThread {
        // Conversion to ImpressionDataDto happens inside the task, so the core ImpressionData
        // stays referenced until the executor runs it.
        rewardedListener.onImpression(
            placementId,
            ImpressionDataDto.from(impressionData)
        )
    }

    override fun onEarnedReward(placementId: String) = runOnBackgroundThread {
        rewardedListener.onEarnedReward(placementId)
    }

    override fun onLoaded(
        placementId: String,
        loadResult: LoadResult
    ) = runOnBackgroundThread {
        // LoadResult is converted on the executor thread as well, not on the thread that reported
        // the load.
        rewardedListener.onLoaded(placementId, LoadResultDto.from(loadResult))
    }

    override fun onFailedToShow(
        placementId: String,
        showError: ShowError
    ) = runOnBackgroundThread {
        rewardedListener.onFailedToShow(
            placementId,
            showError.toDto()
        )
    }

    override fun onDismissed(placementId: String) = runOnBackgroundThread {
        rewardedListener.onDismissed(placementId)
    }

    /**
     * execute returns at once, so each override returns before the Unity listener is called. An
     * exception thrown by block surfaces on the executor's thread, not to the caller. A
     * RejectedExecutionException from execute would reach the caller.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute {
            block()
        }
    }
}
