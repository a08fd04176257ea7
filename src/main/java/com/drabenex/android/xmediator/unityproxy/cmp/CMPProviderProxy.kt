/*
 * Forwards consent form calls to the CMP provider fetched from XMediatorAds on each call.
 * showPrivacyForm reduces the completion error to its reason string, so the callback gets null
 * when the provider reports no error.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.Activity
import android.content.Context
import com.weldedor.android.xmediator.core.api.XMediatorAds

object CMPProviderProxy {

    @JvmStatic
    fun isPrivacyFormAvailable(context: Context): Boolean {
        return XMediatorAds.getCMPProvider().isPrivacyFormAvailable(context)
    }

    @JvmStatic
    fun showPrivacyForm(activity: Activity, callback: UnityShowPrivacyFormCallback) {
        XMediatorAds.getCMPProvider().showPrivacyForm(
            activity,
        ) { error ->
            callback.onComplete(error?.reason)
        }
    }

    @JvmStatic
    fun reset(activity: Activity) {
        XMediatorAds.getCMPProvider().reset(activity)
    }
}
