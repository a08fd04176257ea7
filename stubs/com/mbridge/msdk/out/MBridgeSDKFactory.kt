// A stand-in for the Mintegral ads SDK (com.mbridge.msdk), which is not served here: only the do-not-track switch
// that the CCPA privacy bridge calls.
package com.mbridge.msdk.out

import android.content.Context

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}

class MBridgeSDK {
    /** Null until set; true means the user's data is not to be tracked. */
    @Volatile
    var doNotTrackStatus: Boolean? = null
        private set

    fun setDoNotTrackStatus(context: Context, status: Boolean) {
        doNotTrackStatus = status
    }
}
