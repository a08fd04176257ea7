/*
 * Wraps a core AppOpen for a Unity-side caller. It posts create, load, show and destroy to the
 * main-thread executor. Each listener callback is converted to DTOs and relayed on the background
 * executor. Every posted block except create reads the lateinit field, so create's block must run
 * before them, or the read throws UninitializedPropertyAccessException. isReady and
 * isAdSpaceCapped run on the caller's thread and guard that field themselves.
 */
package com.drabenex.android.xmediator.unityproxy.appopen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import java.util.concurrent.Executor

internal class AppOpen(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Assigned only when the posted create block runs. Until then isReady and isAdSpaceCapped
     * answer false.
     */
    @Volatile
    private lateinit var appOpen: com.drabenex.xmediator.core.api.AppOpen

    /**
     * The listener is wrapped so that callbacks reach the Unity listener through the background
     * executor, whatever thread the core SDK calls back on.
     */
    fun create(placementId: String, appOpenListener: UnityAppOpenListener) = runOnUiThread {
        appOpen = com.drabenex.xmediator.core.api.AppOpen.create(placementId)
        appOpen.setListener(BackgroundAppOpenListener(appOpenListener))
    }

    /**
     * Null properties lead to the no-argument load rather than an empty conversion.
     */
    fun load(customProperties: CustomPropertiesDto?) = runOnUiThread {
        if (customProperties != null) {
            appOpen.load(customProperties.toCustomProperties())
        } else {
            appOpen.load()
        }
    }

    /**
     * These two run on the calling thread, not the main executor.
     */
    fun isReady() = ::appOpen.isInitialized && appOpen.isReady()

    /**
     * Before create's block has run, isAdSpaceCapped("x") returns false instead of throwing.
     */
    fun isAdSpaceCapped(adSpace: String) = ::appOpen.isInitialized && appOpen.isAdSpaceCapped(adSpace)

    fun show(activity: Activity) = runOnUiThread { appOpen.show(activity) }

    fun show(activity: Activity, adSpace: String) = runOnUiThread { appOpen.show(activity, adSpace) }

    fun destroy() = runOnUiThread { appOpen.destroy() }

    /**
     * Fire and forget: each public action returns Unit at once, before the block has run.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute(block)
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }

    /**
     * Declared inner so it can reach the outer runOnBackgroundThread and its executor.
     */
    private inner class BackgroundAppOpenListener(private val appOpenListener: UnityAppOpenListener) :
        com.drabenex.xmediator.core.api.AppOpen.Listener {

        /**
         * Each result becomes one DTO, so two prebid results become a two-element array.
         */
        override fun onPrebiddingFinished(result: PrebiddingResults) = runOnBackgroundThread {
            appOpenListener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }.toTypedArray())
        }

        override fun onLoaded(loadResult: LoadResult) = runOnBackgroundThread {
            // The raw extras from loadResult go along with the converted DTO.
            appOpenListener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
        }

        /**
         * loadResult may be null, and null is passed on instead of a DTO.
         */
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) = runOnBackgroundThread {
            appOpenListener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let { LoadResultDto.from(it) })
        }

        override fun onFailedToShow(showError: ShowError) = runOnBackgroundThread {
            appOpenListener.onFailedToShow(showError.toDto())
        }

        override fun onShowed() = runOnBackgroundThread { appOpenListener.onShowed() }

        override fun onImpression(impressionData: ImpressionData) = runOnBackgroundThread {
            appOpenListener.onImpression(ImpressionDataDto.from(impressionData))
        }

        override fun onClicked() = runOnBackgroundThread { appOpenListener.onClicked() }

        override fun onDismissed() = runOnBackgroundThread { appOpenListener.onDismissed() }
    }
}
