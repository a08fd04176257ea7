/*
 * Obtains an OpenUDID by asking up to three other installed apps that expose a service for the
 * OPEN_UDID action, then picks the value reported by the most services. getOpenUDID checks the
 * permission, discovers services once and sends one WHAT_OPEN_UDID request per service through
 * ApiCall. Callbacks that arrive while requests are in flight wait in a shared list, and all of
 * them are answered together on the UI thread when the last call completes. After that the result
 * is cached per client, and later callers are answered from it immediately. getOpenUDIDBlocking
 * wraps this callback flow on a single-thread executor with a 15-second limit.
 */
package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MRGSOpenUdidClient private constructor(internal val application: Application) {
    companion object {
        const val WHAT_OPEN_UDID = 1

        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            // Every call creates a new client, so discovery and the cached result are per
            // instance.
            return MRGSOpenUdidClient(context.applicationContext as Application)
        }
    }

    interface ResultCallback {
        fun onSuccess(uuid: String?)
        fun onFailure(error: Exception)
    }

    /**
     * Set only by a failed ApiCall, and reported only when no udid was chosen.
     */
    private var lastError: Exception? = null
    private var popularUdid: String? = null

    private val availableServices: MutableList<ComponentName> = ArrayList()
    /**
     * Set before the permission check, so a client that first runs discovery without the
     * permission never discovers services later.
     */
    private val isFindingServicesCompleted = AtomicBoolean(false)
    private val isRequestingCompleted = AtomicBoolean(false)
    private val callbacks = Collections.synchronizedList(ArrayList<ResultCallback>())

    /**
     * Maps each udid to its vote. The LinkedHashMap keeps insertion order, so on a tie the udid
     * reported first wins.
     */
    private val ratedUdids: MutableMap<String, Int> = LinkedHashMap()

    private val runningCalls = AtomicInteger(0)
    private val isRunning = AtomicBoolean(false)

    // The idle thread ends after 15 s, so a dropped client leaves no thread behind.
    private val executorService: ExecutorService =
        ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    val isServiceAvailable: Boolean
        get() {
            // After the first call findServices returns at once, so this reflects the first
            // discovery.
            findServices()
            return availableServices.isNotEmpty()
        }

    @Throws(Exception::class)
    fun getOpenUDIDBlocking(): String? {
        // Waits for the asynchronous request on the client's own executor
        val task = object : Callable<String?> {
            override fun call(): String? {
                val latch = CountDownLatch(1)
                var udid: String? = null
                var failure: Exception? = null
                getOpenUDID(object : ResultCallback {
                    override fun onSuccess(uuid: String?) {
                        udid = uuid
                        latch.countDown()
                    }

                    override fun onFailure(error: Exception) {
                        failure = error
                        latch.countDown()
                    }
                })
                // Waits on the executor thread, not the caller's thread, until either callback
                // fires.
                latch.await()
                failure?.let { throw it }
                return udid
            }
        }
        // Throws TimeoutException after 15 s. A failure passed to onFailure arrives wrapped in
        // ExecutionException.
        return executorService.submit(task).get(15, TimeUnit.SECONDS)
    }

    private val hasPermission: Boolean
        get() {
            val permissionName = application.packageName + ".permission.OPEN_UDID"
            val result = ContextCompat.checkSelfPermission(application, permissionName)
            return result == PackageManager.PERMISSION_GRANTED
        }

    fun getOpenUDID(callback: ResultCallback) {
        // Once a round has finished, the callback is queued and flushed immediately with the
        // cached result, skipping the permission and service checks.
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
            return
        }

        if (!hasPermission) {
            callback.onFailure(OpenUDIDServicesPermissionException())
            return
        }

        if (!isServiceAvailable) {
            callback.onFailure(OpenUDIDServicesNotAvailableException())
            return
        }

        callbacks.add(callback)

        // Only the first caller starts requests; later callers just wait in callbacks for the
        // shared flush.
        if (isRunning.getAndSet(true)) {
            return
        }

        // The counter is set before any request is enqueued, so onCallCompleted reaches zero only
        // after every service has answered or failed.
        runningCalls.set(availableServices.size)
        val message = Message.obtain(null, WHAT_OPEN_UDID)

        for (componentName in availableServices) {
            val intent = Intent().apply {
                this.component = componentName
            }
            ApiCall(this, intent, message).enqueue(object : ApiCallback {
                override fun onSuccess(call: ApiCall, response: Message) {
                    val udid = response.data.getString("udid", null)
                    // A missing or empty udid casts no vote, but the call still counts as
                    // completed.
                    if (udid.isNullOrEmpty().not()) {
                        synchronized(ratedUdids) {
                            val count = ratedUdids[udid]
                            // The first report stores 0 and each repeat adds 1. For example,
                            // services reporting A, B, A give A=1 and B=0, so A is chosen.
                            ratedUdids[udid] = if (count != null) count + 1 else 0
                        }
                    }
                    onCallCompleted()
                }

                override fun onFailure(call: ApiCall, error: Exception) {
                    lastError = error
                    onCallCompleted()
                }
            })

        }
    }

    private fun onCallCompleted() {
        // Only the last completion of a round sees zero, so the result is computed and flushed
        // once.
        if (runningCalls.decrementAndGet() == 0) {
            isRunning.set(false)
            isRequestingCompleted.set(true)
            // Pick the udid reported by the most services
            val iterator = ratedUdids.iterator()
            // Keeps an entry unless a later one has a strictly greater vote. An empty map leaves
            // null.
            var curEntry = if (iterator.hasNext()) iterator.next() else null
            while (iterator.hasNext()) {
                val checkEntry = iterator.next()
                val curValue = curEntry!!.value
                if (curValue < checkEntry.value) {
                    curEntry = checkEntry
                }
            }
            // Stays null when no service returned a udid.
            popularUdid = curEntry?.key
            notifyAboutResult()
        }
    }

    private fun notifyAboutResult() {
        // The snapshot is taken under the list's lock and the list is cleared, so no callback is
        // invoked twice. Callbacks added during delivery wait for the next flush.
        val localCopy = ArrayList<ResultCallback>()
        synchronized(callbacks) {
            localCopy.addAll(callbacks)
            callbacks.clear()
        }

        MRGSThreadUtil.runOnUiThread {
            for (localCallback in localCopy) {
                val localPopularUdid = popularUdid
                val localLastError = lastError
                // Failure is reported only when no udid was chosen and some call failed. With no
                // udid and no error, onSuccess receives null.
                if (localPopularUdid.isNullOrEmpty() && localLastError != null) {
                    localCallback.onFailure(localLastError)
                } else {
                    localCallback.onSuccess(localPopularUdid)
                }
            }
        }
    }

    private fun findServices() {
        if (!isFindingServicesCompleted.compareAndSet(false, true)) {
            return
        }

        if (!hasPermission) {
            return
        }

        val pm = application.packageManager
        val intent = Intent("games.my.mrgs.intent.action.OPEN_UDID")
        val resolveInfos = pm.queryIntentServices(intent, 0)
        for (info in resolveInfos) {
            // The app's own service is skipped, and discovery stops once three services are found.
            if (info.serviceInfo.packageName == application.packageName) {
                continue
            }

            val serviceInfo = info.serviceInfo
            val name = ComponentName(serviceInfo.packageName, serviceInfo.name)
            availableServices.add(name)
            if (availableServices.size >= 3) {
                return
            }
        }
    }
}
