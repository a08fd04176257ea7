// A stand-in for the ad-mediation SDK's rewarded ad, which is not served here (see XMediatorStandIn).
package com.drabenex.xmediator.core.api

class Rewarded private constructor(placementId: String) : FullScreenAd<Rewarded.Listener>(placementId, rewarded = true) {
    interface Listener : AdListener

    val isReady: Boolean get() = slot.isReady

    companion object {
        fun create(placementId: String) = Rewarded(placementId)
    }
}
