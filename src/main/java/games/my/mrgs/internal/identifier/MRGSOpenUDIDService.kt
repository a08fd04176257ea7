/*
 * Bound service that answers Messenger requests from other apps. A message whose what is
 * WHAT_OPEN_UDID gets a reply carrying this app's stored OpenUDID under the "udid" key, and any
 * other what gets an empty reply. IncomingHandler handles messages on the main looper and sends
 * replies to the sender's replyTo. Nothing is sent when replyTo is null, and a RemoteException
 * from a vanished client is swallowed.
 */
package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

class MRGSOpenUDIDService : Service() {
    private val messenger: Messenger = Messenger(IncomingHandler(this))

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    private fun handleOpenUdidRequest(msg: Message) {
        try {
            val udid: String? = OpenUDIDStorage().openUDID
            val data = Bundle().apply {
                putString("udid", udid)
            }

            // Echoing msg.what lets the client match the reply to its request.
            val responseMessage = Message.obtain(null, msg.what).apply {
                this.data = data
            }
            msg.replyTo?.send(responseMessage)
        } catch (e: RemoteException) {
        }
    }

    private fun handleUnknownRequest(msg: Message) {
        try {
            val responseMessage = Message.obtain(null, msg.what)
            msg.replyTo?.send(responseMessage)
        } catch (e: RemoteException) {
        }
    }

    internal class IncomingHandler(private val service: MRGSOpenUDIDService) :
        Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MRGSOpenUdidClient.WHAT_OPEN_UDID -> service.handleOpenUdidRequest(msg)

                else -> service.handleUnknownRequest(msg)
            }
        }
    }
}
