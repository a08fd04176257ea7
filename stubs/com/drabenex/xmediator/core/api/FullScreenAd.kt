// A stand-in for the ad-mediation SDK's full-screen ads, which are not served here (see XMediatorStandIn):
// the part the interstitial, rewarded and app-open ads share.
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties

abstract class FullScreenAd<L : AdListener> internal constructor(placementId: String, private val rewarded: Boolean) {
    private var listener: L? = null
    internal val slot = AdSlot(placementId) { listener }

    fun setListener(listener: L) {
        this.listener = listener
    }

    fun load() = slot.load(null)

    fun load(customProperties: CustomProperties) = slot.load(customProperties)

    fun isAdSpaceCapped(adSpace: String) = XMediatorStandIn.isAdSpaceCapped(adSpace)

    fun show(activity: Activity) = slot.show(activity, null, rewarded)

    fun show(activity: Activity, adSpace: String) = slot.show(activity, adSpace, rewarded)

    fun destroy() {
        listener = null
        slot.loaded = null
    }
}
