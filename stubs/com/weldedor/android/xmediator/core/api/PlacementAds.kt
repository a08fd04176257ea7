// A stand-in for the ad-mediation SDK's per-placement ads, which are not served here: each
// placement holds one ad of the first API line, and its callbacks go to every added listener.
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.XMediatorStandIn
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError

interface PlacementListener {
    fun onLoaded(placementId: String, loadResult: LoadResult) {}
    fun onFailedToShow(placementId: String, showError: ShowError) {}
    fun onShowed(placementId: String) {}
    fun onImpression(placementId: String, impressionData: ImpressionData) {}
    fun onClicked(placementId: String) {}
    fun onDismissed(placementId: String) {}
    fun onEarnedReward(placementId: String) {}
}

/** Fans one ad's callbacks out to the listeners, with its placement. */
internal class FanOut(private val placementId: String, private val listeners: List<PlacementListener>) :
    Interstitial.Listener, Rewarded.Listener, AppOpen.Listener, Banner.Listener {
    override fun onLoaded(loadResult: LoadResult) = listeners.forEach { it.onLoaded(placementId, loadResult) }
    override fun onFailedToShow(showError: ShowError) = listeners.forEach { it.onFailedToShow(placementId, showError) }
    override fun onShowed() = listeners.forEach { it.onShowed(placementId) }
    override fun onImpression(impressionData: ImpressionData) = listeners.forEach { it.onImpression(placementId, impressionData) }
    override fun onClicked() = listeners.forEach { it.onClicked(placementId) }
    override fun onDismissed() = listeners.forEach { it.onDismissed(placementId) }
    override fun onEarnedReward() = listeners.forEach { it.onEarnedReward(placementId) }
}

abstract class FullScreenAds<L : PlacementListener, A : Any> internal constructor(
    private val create: (String) -> A,
    private val ready: A.() -> Boolean,
    private val attach: A.(FanOut) -> Unit,
    private val loadAd: A.() -> Unit,
    private val present: A.(Activity, String?) -> Unit,
) {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<L>()
    private val ads = linkedMapOf<String, A>()

    fun addListener(listener: L) {
        listeners.add(listener)
    }

    fun load(placementId: String) {
        ads.getOrPut(placementId) { create(placementId).also { it.attach(FanOut(placementId, listeners)) } }
            .loadAd()
    }

    fun isReady(placementId: String) = ads[placementId]?.ready() ?: false

    /** Whether any placement has an ad ready. */
    fun isReady() = ads.values.any { it.ready() }

    fun isAdSpaceCapped(adSpace: String) = XMediatorStandIn.isAdSpaceCapped(adSpace)

    fun show(placementId: String, activity: Activity, adSpace: String? = null) {
        ads[placementId]?.present(activity, adSpace) ?: listeners.forEach { it.onFailedToShow(placementId, ShowError.NotRequested) }
    }

    /** Shows the first placement with an ad ready. */
    fun show(activity: Activity, adSpace: String? = null) {
        ads.values.firstOrNull { it.ready() }?.present(activity, adSpace)
            ?: ads.keys.forEach { placementId -> listeners.forEach { it.onFailedToShow(placementId, ShowError.NotRequested) } }
    }
}

object InterstitialAds : FullScreenAds<InterstitialAds.Listener, Interstitial>(
    { Interstitial.create(it) }, { isReady }, { setListener(it) }, { load() },
    { activity, adSpace -> if (adSpace == null) show(activity) else show(activity, adSpace) },
) {
    interface Listener : PlacementListener
}

object RewardedAds : FullScreenAds<RewardedAds.Listener, Rewarded>(
    { Rewarded.create(it) }, { isReady }, { setListener(it) }, { load() },
    { activity, adSpace -> if (adSpace == null) show(activity) else show(activity, adSpace) },
) {
    interface Listener : PlacementListener
}

object AppOpenAds : FullScreenAds<AppOpenAds.Listener, AppOpen>(
    { AppOpen.create(it) }, { isReady() }, { setListener(it) }, { load() },
    { activity, adSpace -> if (adSpace == null) show(activity) else show(activity, adSpace) },
) {
    interface Listener : PlacementListener
}

object BannerAds {
    interface Listener : PlacementListener

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<Listener>()
    private val banners = mutableMapOf<String, Banner>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /** A placement keeps its first banner; creating it again changes nothing. */
    fun create(placementId: String, size: Banner.Size) {
        banners.getOrPut(placementId) { Banner.create(placementId, size).also { it.setListener(FanOut(placementId, listeners)) } }
    }

    fun getView(placementId: String): View? = banners[placementId]?.view

    fun load(placementId: String) {
        banners[placementId]?.load()
    }

    fun isReady(placementId: String) = banners[placementId]?.isReady ?: false

    fun setAdSpace(placementId: String, adSpace: String?) {
        banners[placementId]?.setAdSpace(adSpace)
    }
}
