/*
 * Forwards UMP callbacks to one replaceable listener on the UI thread and remembers whether the
 * ready, consent-status and skip events have occurred, so a listener set later still receives
 * them. The three recorded event methods and setListener are synchronized on the instance, so an
 * event either comes before a listener change and is replayed by setListener, or comes after it
 * and is delivered directly, never both to the same listener. Errors are not recorded and reach
 * only a listener that is already set.
 */
package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpListener

internal class UmpListenerDispatcher : MRGSUmpListener {

    @Volatile
    private var listener: MRGSUmpListener? = null

    @Volatile
    var isReady = false

    @Volatile
    var isConsentStatusReceived = false

    @Volatile
    var skipReason: MRGSUmp.InitializationSkipReason? = null

    @Synchronized
    override fun onReady() {
        this.isReady = true
        // The listener is captured under the lock, so the posted callback goes to the listener
        // current at the time of the event, even if it is replaced before the UI thread runs it.
        listener?.let { listener: MRGSUmpListener ->
            ThreadUtils.runOnUiThread {
                listener.onReady()
            }
        }
    }

    @Synchronized
    override fun onConsentStatusReceived() {
        this.isConsentStatusReceived = true
        listener?.let { listener: MRGSUmpListener ->
            ThreadUtils.runOnUiThread {
                listener.onConsentStatusReceived()
            }
        }
    }

    override fun onError(error: MRGSError) {
        listener?.let { listener: MRGSUmpListener ->
            ThreadUtils.runOnUiThread {
                listener.onError(error)
            }
        }
    }

    @Synchronized
    override fun onInitializationSkipped(reason: MRGSUmp.InitializationSkipReason) {
        this.skipReason = reason
        listener?.let { listener: MRGSUmpListener ->
            ThreadUtils.runOnUiThread {
                listener.onInitializationSkipped(reason)
            }
        }
    }

    // Replays events that already happened to the newly set listener.
    @Synchronized
    fun setListener(listener: MRGSUmpListener?) {
        this.listener = listener
        listener?.let { mrgsUmpListener: MRGSUmpListener ->
            if (isReady) {
                ThreadUtils.runOnUiThread {
                    mrgsUmpListener.onReady()
                }
            }

            if (isConsentStatusReceived) {
                ThreadUtils.runOnUiThread {
                    mrgsUmpListener.onConsentStatusReceived()
                }
            }

            skipReason?.let {
                ThreadUtils.runOnUiThread {
                    mrgsUmpListener.onInitializationSkipped(it)
                }
            }
        }
    }
}
