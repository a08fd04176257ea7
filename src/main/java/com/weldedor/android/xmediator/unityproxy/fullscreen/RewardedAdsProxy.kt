package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor

/**
 * Rewarded ads proxy to be used from Unity.
 */
object RewardedAdsProxy {

    /**
     * Both executors keep these defaults; nothing in this object reassigns them.
     */
    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    /**
     * Adds a listener for rewarded ads.
     * @param listener Listener to add for rewarded ads interstitial events.
     */
    @JvmStatic
    fun addListener(listener: UnityRewardedAdsListener) {
        // Registration runs on the main thread, and each call wraps the listener in a new
        // RewardedAdsBackgroundListener, so repeated calls register separate objects.
        runAsyncOnMainThread {
            XMediatorAds.getRewarded()
                .addListener(
                    RewardedAdsBackgroundListener(
                        listener,
                        backgroundThreadExecutor
                    )
                )
        }
    }

    /**
     * Loads a rewarded ad interstitial for the given [placementId].
     * @param placementId ID of the placement on where th ad will be loaded.
     */
    @JvmStatic
    fun load(placementId: String) = runAsyncOnMainThread {
        // This returns before loading starts; the outcome is reported through the registered
        // listeners, not through a return value.
        XMediatorAds.getRewarded().load(placementId)
    }

    /**
     * It determined if a rewarded ad interstitial for the given placementId is ready to be shown.
     * @param placementId ID of the placement we want to check.
     */
    @JvmStatic
    fun isReady(placementId: String): Boolean = XMediatorAds.getRewarded().isReady(placementId)

    /**
     * It determined if a rewarded ad interstitial for the placement id defined in Xmediator dashboard
     * is ready to be shown.
     */
    @JvmStatic
    fun isReady(): Boolean = XMediatorAds.getRewarded().isReady()

    /**
     * It determines whether the given [adSpace] has reached capping restrictions or not.
     * @param adSpace Ad space to verify if it's available to show ads.
     */
    @JvmStatic
    fun isAdSpaceCapped(adSpace: String) = XMediatorAds.getRewarded().isAdSpaceCapped(adSpace)

    /**
     * Shows a rewarded ad interstitial for the given [placementId].
     * @param placementId ID of the placement we want to show.
     * @param activity Activity needeed to show the ad.
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity) = runAsyncOnMainThread {
        XMediatorAds.getRewarded().show(placementId, activity)
    }

    /**
     * Shows a rewarded ad interstitial for the placement id defined in Xmediator dashboard.
     * @param activity Activity needed to show the ad.
     */
    @JvmStatic
    fun show(activity: Activity) = runAsyncOnMainThread {
        // The named argument selects the overload that uses the dashboard-defined placement
        // instead of an explicit ID.
        XMediatorAds.getRewarded().show(activity = activity)
    }

    /**
     * Shows a rewarded ad interstitial for the given [placementId] and for the given [adSpace].
     * @param placementId ID of the placement we want to show.
     * @param adSpace Ad space requesting ad to be showed.
     * @param activity Activity needed to show the ad.
     */
    @JvmStatic
    fun showFromAdSpace(
        placementId: String,
        activity: Activity,
        adSpace: String
    ) = runAsyncOnMainThread {
        // The ad space is passed through for capping; isAdSpaceCapped can be checked beforehand,
        // synchronously.
        XMediatorAds.getRewarded().show(placementId, activity, adSpace)
    }

    /**
     * Shows a rewarded ad interstitial for the for the placement id defined in Xmediator dashboard
     * and for the given [adSpace].
     * @param adSpace Ad space requesting ad to be showed.
     * @param activity Activity needed to show the ad.
     */
    @JvmStatic
    fun showFromAdSpace(
        activity: Activity,
        adSpace: String
    ) = runAsyncOnMainThread {
        XMediatorAds.getRewarded().show(
            adSpace = adSpace,
            activity = activity
        )
    }

    /**
     * isReady and isAdSpaceCapped answer on the caller's thread, but load, show and addListener go
     * through here and return nothing to the caller.
     */
    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute {
            block()
        }
    }
}
