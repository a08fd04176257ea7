// A stand-in for the ad-mediation SDK's rewarded ad, which is not served here (see XMediatorStandIn).
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties

class Rewarded private constructor(placementId: String) {
    interface Listener : AdListener

    private var listener: Listener? = null
    private val slot = AdSlot(placementId) { listener }

    val isReady: Boolean get() = slot.isReady

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun load() = slot.load(null)

    fun load(customProperties: CustomProperties) = slot.load(customProperties)

    fun isAdSpaceCapped(adSpace: String) = XMediatorStandIn.isAdSpaceCapped(adSpace)

    fun show(activity: Activity) = slot.show(activity, null, true)

    fun show(activity: Activity, adSpace: String) = slot.show(activity, adSpace, true)

    fun destroy() {
        listener = null
        slot.loaded = null
    }

    companion object {
        fun create(placementId: String) = Rewarded(placementId)
    }
}
