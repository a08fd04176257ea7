package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

internal interface ApiCallback {
    fun onSuccess(call: ApiCall, response: Message)
    fun onFailure(call: ApiCall, error: Exception)
}

/**
 * One request to another app's OpenUDID service: binds to it, sends a copy of the message with
 * replyTo set, and reports the reply with the same what, or a failure when binding fails, the
 * service goes away or no reply comes within TIMEOUT_MS. The service is unbound either way, and
 * the callback runs once, on the main thread.
 */
internal class ApiCall(
    private val client: MRGSOpenUdidClient,
    private val intent: Intent,
    private val message: Message
) {
    private val handler = Handler(Looper.getMainLooper())
    private val isFinished = AtomicBoolean(false)
    private var callback: ApiCallback? = null

    private val replyTo = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == message.what) {
                finish { it.onSuccess(this@ApiCall, msg) }
            }
        }
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            try {
                val request = Message.obtain(message).apply { replyTo = this@ApiCall.replyTo }
                Messenger(service).send(request)
            } catch (e: Exception) {
                finish { it.onFailure(this@ApiCall, e) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            finish { it.onFailure(this@ApiCall, RemoteException("Service disconnected: $name")) }
        }
    }

    fun enqueue(callback: ApiCallback) {
        this.callback = callback
        handler.post {
            val isBound = try {
                client.application.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: SecurityException) {
                finish { it.onFailure(this, e) }
                return@post
            }
            if (!isBound) {
                finish { it.onFailure(this, RemoteException("Couldn't bind to ${intent.component}")) }
                return@post
            }
            handler.postDelayed({
                finish { it.onFailure(this, TimeoutException("No reply from ${intent.component}")) }
            }, TIMEOUT_MS)
        }
    }

    private fun finish(block: (ApiCallback) -> Unit) {
        if (!isFinished.compareAndSet(false, true)) {
            return
        }
        handler.removeCallbacksAndMessages(null)
        try {
            client.application.unbindService(connection)
        } catch (e: IllegalArgumentException) {
            // Not bound: binding failed before it was registered.
        }
        callback?.let(block)
    }

    companion object {
        const val TIMEOUT_MS = 5000L
    }
}
