package com.drabenex.android.xmediator.unityproxy.cmp

/** Implemented in Unity's C#: the error's reason, or null when the form completed. */
interface UnityShowPrivacyFormCallback {
    fun onComplete(error: String?)
}
