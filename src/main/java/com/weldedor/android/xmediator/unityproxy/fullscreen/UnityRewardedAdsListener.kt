package com.weldedor.android.xmediator.unityproxy.fullscreen

/** Implemented in Unity's C#. */
interface UnityRewardedAdsListener : UnityFullScreenListener {
    fun onEarnedReward(placementId: String)
}
