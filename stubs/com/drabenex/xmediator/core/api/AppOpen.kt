// A stand-in for the ad-mediation SDK's app-open ad, which is not served here (see XMediatorStandIn).
package com.drabenex.xmediator.core.api

class AppOpen private constructor(placementId: String) : FullScreenAd<AppOpen.Listener>(placementId, rewarded = false) {
    interface Listener : AdListener

    fun isReady() = slot.isReady

    companion object {
        fun create(placementId: String) = AppOpen(placementId)
    }
}
