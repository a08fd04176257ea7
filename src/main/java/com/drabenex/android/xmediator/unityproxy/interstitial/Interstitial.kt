/*
 * Wraps one SDK interstitial for Unity. Commands are posted to mainThreadExecutor, and the SDK
 * listener's events are converted to DTOs and re-posted to backgroundThreadExecutor before they
 * reach the Unity listener. create must come first, because it assigns the lateinit field. load,
 * show and destroy read that field inside their posted blocks, and reading an unassigned lateinit
 * property throws. isReady and isAdSpaceCapped are the only calls answered on the caller's thread.
 * Both executors come in through the constructor, with shared objects as defaults.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity

import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.Interstitial as XMediatorInterstitial
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError

import java.util.concurrent.Executor

class Interstitial(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Assigned only inside the block that create posts. Until that block has run, isReady and
     * isAdSpaceCapped answer false.
     */
    @Volatile
    private lateinit var interstitial: XMediatorInterstitial

    /**
     * Each call builds a new SDK instance for placementId and reassigns the field, attaching a
     * fresh BackgroundInterstitialListener that wraps the given Unity listener.
     */
    fun create(placementId: String, interstitialListener: UnityInterstitialListener) {
        runOnUiThread {
            interstitial = XMediatorInterstitial.create(placementId)
            interstitial.setListener(BackgroundInterstitialListener(interstitialListener))
        }
    }

    /**
     * A null customProperties selects the parameterless SDK load; otherwise the DTO is converted
     * inside the posted block.
     */
    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        if (customProperties != null) {
            interstitial.load(customProperties.toCustomProperties())
        } else {
            interstitial.load()
        }
    }

    /**
     * Runs on the calling thread, not through the executor, so the answer is synchronous.
     */
    fun isReady(): Boolean = ::interstitial.isInitialized && interstitial.isReady

    /**
     * Like isReady, answers false before create's block has run instead of reading the unassigned
     * field.
     */
    fun isAdSpaceCapped(adSpace: String): Boolean =
        ::interstitial.isInitialized && interstitial.isAdSpaceCapped(adSpace)

    fun show(activity: Activity) = runOnUiThread { interstitial.show(activity) }

    /**
     * The adSpace overload passes the string straight to the SDK show; both overloads need
     * create's block to have run.
     */
    fun show(activity: Activity, adSpace: String) = runOnUiThread { interstitial.show(activity, adSpace) }

    /**
     * destroy leaves the field assigned, so later reads still reach the destroyed SDK instance.
     */
    fun destroy() = runOnUiThread { interstitial.destroy() }

    /**
     * An inner class, so every callback can use the outer runOnBackgroundThread and this
     * instance's background executor.
     */
    private inner class BackgroundInterstitialListener(
        private val interstitialListener: UnityInterstitialListener
    ) : XMediatorInterstitial.Listener {
        override fun onPrebiddingFinished(result: PrebiddingResults) =
            runOnBackgroundThread {
                // Each prebid result is mapped to a DTO in the SDK's order and packed into an
                // array; an empty result list yields an empty array.
                interstitialListener.onPrebiddingFinished(
                    result.results.map { it.toPrebidResultDto() }.toTypedArray()
                )
            }

        override fun onLoaded(loadResult: LoadResult) =
            runOnBackgroundThread {
                // The SDK's extras go to Unity unconverted, alongside the LoadResultDto built from
                // the same loadResult.
                interstitialListener.onLoaded(
                    LoadResultDto.from(loadResult),
                    loadResult.extras
                )
            }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) =
            runOnBackgroundThread {
                // The SDK may omit loadResult. A null stays null, and only a present one is turned
                // into a LoadResultDto.
                interstitialListener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) }
                )
            }

        /**
         * The show error is converted with toDto, while the load error goes through toErrorDto.
         */
        override fun onFailedToShow(showError: ShowError) =
            runOnBackgroundThread {
                interstitialListener.onFailedToShow(showError.toDto())
            }

        override fun onShowed() =
            runOnBackgroundThread {
                interstitialListener.onShowed()
            }

        /**
         * The impression data is converted on the background thread, not on the thread the SDK
         * used to deliver it.
         */
        override fun onImpression(impressionData: ImpressionData) =
            runOnBackgroundThread {
                interstitialListener.onImpression(ImpressionDataDto.from(impressionData))
            }

        override fun onClicked() =
            runOnBackgroundThread {
                interstitialListener.onClicked()
            }

        override fun onDismissed() =
            runOnBackgroundThread {
                interstitialListener.onDismissed()
            }
    }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }
}
