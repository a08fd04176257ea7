/*
 * Returns the agreement screen's answer to the GDPR module. The screen calls send, and the
 * receiver's main-looper Handler runs onReceiveResult on the main thread. That method turns the
 * code and bundle back into onAgreementAccepted.
 */
package games.my.mrgs.gdpr.internal

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

/**
 * Carries the agreement screen's answer back to GDPR on the main thread.
 */
internal abstract class GDPRDialogResultReceiver : ResultReceiver(Handler(Looper.getMainLooper())) {

    abstract fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Any code other than 1 counts as declined, and a missing bundle means no advertising.
        onAgreementAccepted(resultCode == RESULT_ACCEPTED, resultData?.getBoolean(KEY_WITH_ADVERTISING) == true)
    }

    companion object {
        const val RESULT_ACCEPTED = 1
        const val RESULT_CANCELED = 0
        const val KEY_WITH_ADVERTISING = "with_advertising"

        fun send(receiver: ResultReceiver, isAccepted: Boolean, withAdvertising: Boolean) {
            val data = Bundle().apply { putBoolean(KEY_WITH_ADVERTISING, withAdvertising) }
            receiver.send(if (isAccepted) RESULT_ACCEPTED else RESULT_CANCELED, data)
        }
    }
}
