/*
 * Exposes app-open ad operations as static methods over XMediatorAds.getAppOpen(). Commands that
 * change state (adding a listener, load, show) are queued on mainThreadExecutor and return
 * nothing. The isReady and isAdSpaceCapped queries call the SDK directly on the caller's thread,
 * because they must return a Boolean at once. Listeners are wrapped so that their callbacks come
 * back through backgroundThreadExecutor.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity

import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds

import java.util.concurrent.Executor

object AppOpenAdsProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityFullScreenListener) {
        // Each call builds a fresh AppOpenAdsBackgroundListener around the given listener, so
        // registering the same listener twice hands two distinct wrappers to the SDK.
        runAsyncOnMainThread { XMediatorAds.getAppOpen().addListener(AppOpenAdsBackgroundListener(listener, backgroundThreadExecutor)) }
    }

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread { XMediatorAds.getAppOpen().load(placementId) }
    }

    @JvmStatic
    fun isReady(placementId: String): Boolean {
        // This query is not queued, so the answer is read on the caller's thread.
        return XMediatorAds.getAppOpen().isReady(placementId)
    }

    @JvmStatic
    fun isReady(): Boolean {
        return XMediatorAds.getAppOpen().isReady()
    }

    @JvmStatic
    fun isAdSpaceCapped(adSpace: String): Boolean {
        return XMediatorAds.getAppOpen().isAdSpaceCapped(adSpace)
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getAppOpen().show(placementId, activity) }
    }

    @JvmStatic
    fun show(activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getAppOpen().show(activity) }
    }

    @JvmStatic
    fun showFromAdSpace(placementId: String, activity: Activity, adSpace: String) {
        runAsyncOnMainThread { XMediatorAds.getAppOpen().show(placementId, activity, adSpace) }
    }

    @JvmStatic
    fun showFromAdSpace(activity: Activity, adSpace: String) {
        runAsyncOnMainThread { XMediatorAds.getAppOpen().show(activity, adSpace) }
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }
}
