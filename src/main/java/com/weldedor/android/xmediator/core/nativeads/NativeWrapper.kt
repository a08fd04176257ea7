/*
 * Wraps one Native ad for a single placement and holds a show request that arrives before the ad
 * is ready, so it can be replayed when a later load completes. load registers the wrapper as the
 * listener and starts a load. show either renders at once or records the container, configuration
 * and ad space. Most load and show failures go to the RetryScheduler, whose task destroys the
 * current Native, builds a new one and loads it. A disabled app or placement is stored as
 * loadError instead, and a successful show resets the retry state.
 */
package com.weldedor.android.xmediator.core.nativeads

import android.view.ViewGroup
import com.drabenex.xmediator.core.api.Native
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.native_.NativeRenderConfiguration
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.event.SdkInterface
import com.weldedor.android.xmediator.core.internal.NativeShowRequest
import com.weldedor.android.xmediator.core.internal.RetryScheduler

class NativeWrapper(
    private val eventNotifier: NativeEventNotifier,
    private val placementId: String,
    private val retryLoad: RetryScheduler,
) : Native.Listener {
    /**
     * This is a var because recreate swaps in a fresh instance each time a scheduled retry runs.
     */
    private var nativeAd: Native = Native.createFrom(placementId, true, SdkInterface.Simplified)
    /**
     * This is set only for AppDisabled or PlacementDisabled and cleared by onLoaded. While it is
     * set, a show that cannot render reports NotRequested instead of waiting silently.
     */
    private var loadError: LoadError? = null
    var loadResult: LoadResult? = null
        private set
    /**
     * The load and show failure branches also set this, even when show was never called. onLoaded
     * acts on it only when a container and request were recorded earlier, so an early failure
     * alone never triggers a render.
     */
    private var showPending = false
    /**
     * Neither this nor container is ever cleared, so every later load can re-show the most recent
     * request while showPending is true.
     */
    private var pendingShow: NativeShowRequest? = null
    private var container: ViewGroup? = null

    fun isReady() = nativeAd.isReady()

    fun load() {
        // The listener is attached on every load because recreate builds a new Native that would
        // otherwise not report to this wrapper.
        nativeAd.setListener(this)
        nativeAd.performLoad()
    }

    fun show(
        container: ViewGroup,
        configuration: NativeRenderConfiguration,
        adSpace: String? = null,
    ) {
        // The request is recorded before the readiness check so onLoaded can replay it if the ad
        // is not ready yet.
        showPending = true
        pendingShow = NativeShowRequest(configuration = configuration, adSpace = adSpace)
        this.container = container
        // The toggle applies only to an immediate show; the replay in onLoaded always passes
        // false.
        val forceMediatingNetworkRefresh = XMediatorToggles.isNativeAdsForceRefreshOnPresentEnabled
        if (nativeAd.isReady()) {
            showPending = false
            nativeAd.show(container, configuration, adSpace, forceMediatingNetworkRefresh)
        } else {
            // With no stored disabled error, nothing is reported here and the request waits for
            // onLoaded; this method starts no load itself.
            loadError?.let {
                eventNotifier.onFailedToShow(placementId, ShowError.NotRequested)
            }
        }
    }

    override fun onClicked() {
        eventNotifier.onClicked(placementId)
    }

    override fun onDismissed() {
    }

    override fun onFailedToLoad(errorType: LoadError, loadInfo: LoadResult) {
        when (errorType) {
            is LoadError.RequestFailed, LoadError.NoFill ->{
                showPending = true
                scheduleRetry()
            }

            LoadError.AlreadyUsed -> {
                showPending = true
                scheduleRetry()
            }

            LoadError.AppDisabled,
            LoadError.PlacementDisabled -> {
                // No retry is scheduled in this branch, so the wrapper stays idle until load is
                // called again.
                loadResult = null
                loadError = errorType
            }
        }
    }

    override fun onFailedToShow(showError: ShowError) {
        when (showError) {
            is ShowError.ShowFailed -> {
                when(showError.adapterCode) {
                    // This adapter failure is forwarded to the listener instead of being retried
                    100600 -> eventNotifier.onFailedToShow(placementId, showError)
                    else -> {
                        // Any other adapter code is retried silently, and the caller gets no
                        // failure event.
                        showPending = true
                        scheduleRetry()
                    }
                }
            }
            is ShowError.Capped, ShowError.AlreadyUsed, ShowError.Loading,
            ShowError.NoLongerAvailable, ShowError.NotRequested -> {
                showPending = true
                scheduleRetry()
            }

        }
    }

    override fun onImpression(impressionData: ImpressionData) {
        eventNotifier.onImpression(placementId, impressionData)
    }

    override fun onLoaded(loadResult: LoadResult) {
        this.loadResult = loadResult
        loadError = null
        eventNotifier.onLoaded(placementId, loadResult)
        // A replay happens only if show was called earlier (container and pendingShow are
        // non-null) and showPending is still true.
        container?.let { container ->
            pendingShow?.let { pendingShow ->
                if (showPending) {
                    val configuration = pendingShow.configuration
                    val adSpace = pendingShow.adSpace
                    // Readiness is checked again even after a load succeeds, and showPending stays
                    // true if the ad is still not ready.
                    if (nativeAd.isReady()) {
                        showPending = false
                        nativeAd.show(container, configuration, adSpace, false)
                    } else {
                        loadError?.let {
                            eventNotifier.onFailedToShow(placementId, ShowError.NotRequested)
                        }
                    }
                }
            }
        }
    }

    override fun onShowed() {
        // Clearing the task and the attempt counter makes later failures count again from zero.
        retryLoad.retryTask.reset()
        retryLoad.attempts = 0L
        eventNotifier.onShowed(placementId)
    }

    private fun scheduleRetry(){
        // The scheduled block does not run inline: it rebuilds this wrapper's ad and loads it only
        // when the scheduler fires.
        retryLoad.schedule(true) {recreate(this)
        }
    }
     companion object{
        /**
         * This is kept private in the companion so it can replace the private nativeAd. The old ad
         * is destroyed before the new one is created, and load then re-attaches this wrapper as
         * the listener.
         */
        private fun recreate(wrapper: NativeWrapper) {
            wrapper.nativeAd.destroy()
            wrapper.nativeAd = Native.createFrom(
                wrapper.placementId,
                true,
                SdkInterface.Simplified,
            )
            wrapper.load()
        }
    }
}
