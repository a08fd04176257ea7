// A stand-in for the ad-mediation SDK's interstitial ad, which is not served here (see XMediatorStandIn).
package com.drabenex.xmediator.core.api

class Interstitial private constructor(placementId: String) : FullScreenAd<Interstitial.Listener>(placementId, rewarded = false) {
    interface Listener : AdListener

    val isReady: Boolean get() = slot.isReady

    companion object {
        fun create(placementId: String) = Interstitial(placementId)
    }
}
