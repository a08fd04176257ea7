/*
 * Offers interstitial ad operations as static entry points over XMediatorAds.getInterstitial(),
 * matching AppOpenAdsProxy method for method. Listener registration, load and show are queued on
 * mainThreadExecutor and return without a result. The isReady and isAdSpaceCapped methods query
 * the SDK synchronously on the caller's thread so that they can return a Boolean. Registered
 * listeners are wrapped so their callbacks are relayed through backgroundThreadExecutor.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity

import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds

import java.util.concurrent.Executor

object InterstitialAdsProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityFullScreenListener) {
        // A new InterstitialAdsBackgroundListener is created on each call, so the same listener
        // added twice becomes two separate wrappers registered with the SDK.
        runAsyncOnMainThread { XMediatorAds.getInterstitial().addListener(InterstitialAdsBackgroundListener(listener, backgroundThreadExecutor)) }
    }

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread { XMediatorAds.getInterstitial().load(placementId) }
    }

    @JvmStatic
    fun isReady(placementId: String): Boolean {
        return XMediatorAds.getInterstitial().isReady(placementId)
    }

    @JvmStatic
    fun isReady(): Boolean {
        return XMediatorAds.getInterstitial().isReady()
    }

    @JvmStatic
    fun isAdSpaceCapped(adSpace: String): Boolean {
        return XMediatorAds.getInterstitial().isAdSpaceCapped(adSpace)
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getInterstitial().show(placementId, activity) }
    }

    @JvmStatic
    fun show(activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getInterstitial().show(activity) }
    }

    @JvmStatic
    fun showFromAdSpace(placementId: String, activity: Activity, adSpace: String) {
        // The two showFromAdSpace overloads differ only in whether a placement id is given. The
        // adSpace string is passed straight to the SDK's show.
        runAsyncOnMainThread { XMediatorAds.getInterstitial().show(placementId, activity, adSpace) }
    }

    @JvmStatic
    fun showFromAdSpace(activity: Activity, adSpace: String) {
        runAsyncOnMainThread { XMediatorAds.getInterstitial().show(activity, adSpace) }
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }
}
