/*
 * Wraps one core rewarded ad so that every command from the caller runs on the main executor, and
 * every core callback reaches the Unity listener on the background executor as DTOs. create must
 * come first: its posted block builds the core ad for the placement and attaches the relaying
 * listener, and the blocks posted later by load, show and destroy use that ad. isReady and
 * isAdSpaceCapped answer at once, without posting.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import java.util.concurrent.Executor

internal class Rewarded(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor,
) {

    /**
     * Assigned only when the block posted by create runs on the main executor. Until then isReady
     * and isAdSpaceCapped answer false.
     */
    @Volatile
    private lateinit var rewarded: com.drabenex.xmediator.core.api.Rewarded

    fun create(placementId: String, rewardedListener: UnityRewardedListener) = runOnUiThread {
        // The listener is attached inside also, before the ad is stored in the field, so the field
        // never holds an ad without its relaying listener.
        rewarded = com.drabenex.xmediator.core.api.Rewarded.create(placementId).also { rewarded ->
            rewarded.setListener(BackgroundRewardedListener(rewardedListener))
        }
    }

    /**
     * The load, show and destroy blocks read rewarded without the isInitialized guard, so if such
     * a block runs before the create block, Kotlin throws UninitializedPropertyAccessException
     * inside the executor task.
     */
    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        // A null customProperties selects the no-argument load; otherwise the DTO is converted to
        // core custom properties first.
        customProperties?.let { customPropertiesDto ->
            rewarded.load(customPropertiesDto.toCustomProperties())
        } ?: rewarded.load()
    }

    /**
     * Reads the core ad on the calling thread, not through the main executor.
     */
    fun isReady(): Boolean {
        // The isInitialized check turns "not yet created" into false instead of a lateinit
        // exception.
        return ::rewarded.isInitialized && rewarded.isReady
    }

    /**
     * Also reads on the calling thread.
     */
    fun isAdSpaceCapped(adSpace: String): Boolean {
        return ::rewarded.isInitialized && rewarded.isAdSpaceCapped(adSpace)
    }

    fun show(activity: Activity) = runOnUiThread {
        rewarded.show(activity)
    }

    fun show(activity: Activity, adSpace: String) = runOnUiThread {
        rewarded.show(activity, adSpace)
    }

    fun destroy() = runOnUiThread {
        rewarded.destroy()
    }

    /**
     * Every call on the core ad goes through here, so how these calls are ordered against each
     * other depends on the main executor.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute {
            block()
        }
    }

    /**
     * The whole block, DTO conversion included, runs on the background executor rather than on the
     * thread that delivered the core callback.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute {
            block()
        }
    }

    // Forwards core callbacks to the Unity listener on the background executor.
    private inner class BackgroundRewardedListener(private val rewardedListener: UnityRewardedListener) :
        com.drabenex.xmediator.core.api.Rewarded.Listener {

        override fun onPrebiddingFinished(result: PrebiddingResults) = runOnBackgroundThread {
            // Each prebid result is mapped to a DTO in order, so three results become a
            // three-element array.
            rewardedListener.onPrebiddingFinished(
                result.results.map { it.toPrebidResultDto() }.toTypedArray()
            )
        }

        override fun onLoaded(loadResult: LoadResult) = runOnBackgroundThread {
            // The extras are passed along unconverted, next to the converted result.
            rewardedListener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) =
            runOnBackgroundThread {
                // When loadResult is null, the listener gets null in place of a result DTO.
                rewardedListener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let(LoadResultDto.Companion::from))
            }

        override fun onFailedToShow(showError: ShowError) = runOnBackgroundThread {
            rewardedListener.onFailedToShow(showError.toDto())
        }

        override fun onShowed() = runOnBackgroundThread {
            rewardedListener.onShowed()
        }

        override fun onImpression(impressionData: ImpressionData) = runOnBackgroundThread {
            rewardedListener.onImpression(ImpressionDataDto.from(impressionData))
        }

        override fun onClicked() = runOnBackgroundThread {
            rewardedListener.onClicked()
        }

        override fun onDismissed() = runOnBackgroundThread {
            rewardedListener.onDismissed()
        }

        override fun onEarnedReward() = runOnBackgroundThread {
            rewardedListener.onEarnedReward()
        }
    }
}
