/*
 * Polls the Google store in the background until it yields a country code, then saves that code to
 * user defaults. onAppStarted launches a single polling job on a supervised scope that runs on the
 * default dispatcher, and onAppStopped cancels it. The shared googleStore field acts as a stop
 * flag: setting it to null ends the loop and makes later starts do nothing.
 */
package games.my.mrgs.internal.store

import android.content.Context

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.unwrapCancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Deprecated("Use [CountryStoreProvider] instead")
internal class StoreManager(
    context: Context
) {
    private var updateJob: Job? = null
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGServiceStoreManager"))
    private var googleStore: Store? = GoogleStore(context)

    fun onAppStarted() {
        if (updateJob?.isActive == true || googleStore == null) {
            return
        }
        synchronized(this) {
            // Rechecked under the lock so two concurrent callers cannot both launch a job.
            if (updateJob?.isActive != true && googleStore != null) {
                updateJob = scope.launch {
                    updateStoresInfo()
                }
            }
        }
    }

    /**
     * The store is kept, so a later onAppStarted resumes polling.
     */
    fun onAppStopped() {
        updateJob?.cancel()
        updateJob = null
    }

    private suspend fun updateStoresInfo() {
        withContext(Dispatchers.IO) {
            while (true) {
                val exception: Throwable? = runCatching {
                    val countryCode = googleStore?.getCountryCode()
                    if (!countryCode.isNullOrEmpty()) {
                        MRGS.setUserDefaults("billing.google.country_code", countryCode)
                        // Clearing the store here makes later onAppStarted calls return early.
                        googleStore = null
                        return@withContext
                    }
                }.exceptionOrNull()

                if (exception != null) {
                    val cause = exception.unwrapCancellationException()
                    MRGSLog.d("MRGServiceStoreManager couldn't get google play store country code, cause: $cause")

                    // Stop using the store when its classes or methods are missing.
                    if (cause is NoSuchMethodException ||
                        cause is NoSuchMethodError ||
                        cause is ClassNotFoundException) {

                        googleStore = null
                    }
                }

                // An available store is retried after 5000 ms, while an unavailable one is
                // dropped, which ends the loop below.
                googleStore?.also {
                    if (it.isAvailable()) {
                        delay(5000)
                    } else {
                        googleStore = null
                    }
                }

                // Stops when the coroutine is cancelled, the store is gone or unavailable, or a
                // last known country code already exists.
                if (!isActive || googleStore?.isAvailable() != true || googleStore?.getLastKnownCountryCode().isNullOrEmpty().not()) {
                    break
                }
            }
        }
    }
}
