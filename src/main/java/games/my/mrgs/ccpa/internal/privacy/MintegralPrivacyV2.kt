/*
 * Adapter that switches the Mintegral SDK's do-not-track status, setting false to allow data
 * sharing and true to prevent it. It logs each outcome through BasePrivacy.
 */
package games.my.mrgs.ccpa.internal.privacy

import android.content.Context
import com.mbridge.msdk.out.MBridgeSDKFactory

internal class MintegralPrivacyV2(context: Context) : BasePrivacy(context) {
    override fun getLibraryName(): String = "com.mbridge.msdk.out.MBridgeSDKFactory"

    override fun allowShareData() {
        // Catching Throwable means a missing SDK class or an SDK error is logged rather than
        // propagated to the caller.
        try {
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, false)
            logSuccessCall(true)
        } catch (thr: Throwable) {
            logFailedCall(true, thr)
        }
    }

    override fun preventShareData() {
        try {
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, true)
            logSuccessCall(false)
        } catch (thr: Throwable) {
            logFailedCall(false, thr)
        }
    }
}
