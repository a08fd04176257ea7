/*
 * Runs one UMP consent setup while holding the consent object's mutex, and suspends until that
 * setup's job ends. Firebase may be initialised first, then a new job runs three children: an
 * optional timeout timer, an optional country check and the consent-info request. The shared
 * setupState records the first outcome. Moving from NONE to TIMEOUT or NOT_TCF_COUNTRY reports a
 * skip, and a successful request sets FINISHED and calls onReady. Success, or a final request
 * error, cancels the whole scope, which stops the other children.
 */
package games.my.mrgs.ump.internal

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import games.my.mrgs.MRGSError
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpSetupParams
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.setupUmp(
    umpConsent: UmpConsentImpl,
    setupParams: MRGSUmpSetupParams,
    consent: ConsentInformation,
    activity: Activity,
) {
    umpConsent.mutex.withLock {
        // Turns the callback-based requestConsentInfoUpdate into a suspend call by passing the
        // continuation to both listener objects. The params must be a UmpSetupParams, or the cast
        // throws.
        suspend fun requestConsentUpdate(): FormError? {
            Log.d("MRGService", "[MRGSUmp] Run request consent update")
            return suspendCancellableCoroutine { cont ->
                consent.requestConsentInfoUpdate(
                    activity,
                    (setupParams as UmpSetupParams).requestParams,
                    ConsentInfoSuccessListener(cont),
                    ConsentInfoFailureListener(cont),
                )
            }
        }

        // The compareAndSet lets Firebase be initialised at most once per umpConsent, even when
        // setup runs again.
        if (setupParams.isFirebaseInitializationEnabled && umpConsent.initStarted.compareAndSet(false, true)) {
            ConsentUtils.initializeFirebase(umpConsent.context)
        }

        umpConsent.job?.cancel()
        // This job is stored on umpConsent so that the next setup can cancel it before replacing
        // it.
        umpConsent.job = launch {
            coroutineScope {
                // A zero or negative initTimeout turns the timer off. With 5, the timer waits 5000
                // ms.
                if (umpConsent.setupState.get() != SetupState.FINISHED && setupParams.initTimeout > 0) {
                    Log.d("MRGService", "[MRGSUmp] Run init timeout: ${setupParams.initTimeout}")
                    launch {
                        delay(TimeUnit.SECONDS.toMillis(setupParams.initTimeout.toLong()))
                        // Only a move from NONE counts, so the timeout is reported only if nothing
                        // else has set the state first.
                        if (umpConsent.setupState.compareAndSet(SetupState.NONE, SetupState.TIMEOUT)) {
                            Log.d("MRGService", "[MRGSUmp] Timeout init reached")
                            CoreDispatcher.dispatchConsentStatus(ConsentStatus.TIMEOUT)
                            umpConsent.listenerHolder.onInitializationSkipped(MRGSUmp.InitializationSkipReason.TIMEOUT)
                        }
                    }
                }

                // This handle is kept so the retry loop below can tell whether the country check
                // is still running.
                val countryCheckJob = if (umpConsent.setupState.get() != SetupState.FINISHED && setupParams.isCheckCountryBeforeInitEnabled) {
                    Log.d("MRGService", "[MRGSUmp] Run country checking")
                    launch {
                        val should = umpConsent.consentApi.shouldInitializeUmp(umpConsent.context)
                        Log.d("MRGService", "[MRGSUmp] Checking country completed: should initialize UMP - $should")
                        if (!should) {
                            // A skip is reported only from NONE; otherwise the request still goes
                            // on and may later finish setup.
                            if (umpConsent.setupState.compareAndSet(SetupState.NONE, SetupState.NOT_TCF_COUNTRY)) {
                                Log.d("MRGService", "[MRGSUmp] Try to skip UMP, cause: User is not under tcf")
                                CoreDispatcher.dispatchConsentStatus(ConsentStatus.NOT_TCF_COUNTRY)
                                umpConsent.listenerHolder.onInitializationSkipped(MRGSUmp.InitializationSkipReason.NOT_TCF_COUNTRY)
                            }
                        }
                    }
                } else {
                    null
                }

                launch {
                    var error: FormError? = requestConsentUpdate()
                    // Failed requests are retried only while the country check is still running
                    while (error != null) {
                        // With no country check, the handle is null, so the first failure is
                        // reported at once and nothing is retried.
                        if (countryCheckJob?.isActive != true) {
                            Log.d("MRGService", "[MRGSUmp] Request consent update failed: $error")
                            umpConsent.listenerHolder.onError(
                                MRGSError(
                                    "com.google",
                                    error.errorCode,
                                    error.message
                                )
                            )
                            // Cancelling the enclosing scope also stops the timer and the country
                            // check, so the job ends and join returns.
                            this@coroutineScope.cancel()
                            break
                        } else {
                            Log.d("MRGService", "[MRGSUmp] Request consent update failed with error: $error, try again in 250ms")
                            delay(250)
                        }

                        // The country check may have ended during the 250 ms wait; the loop's top
                        // then reports the error.
                        if (countryCheckJob?.isActive != true)
                            continue
                        error = requestConsentUpdate()
                    }

                    if (error == null) {
                        umpConsent.setupParams = setupParams
                        // getAndSet overwrites TIMEOUT or NOT_TCF_COUNTRY too, so onReady can still
                        // follow an earlier skip.
                        val prevState = umpConsent.setupState.getAndSet(SetupState.FINISHED)
                        // If the state was already FINISHED, onReady and the consent-change
                        // callback are not repeated.
                        if (prevState != SetupState.FINISHED) {
                            Log.d("MRGService", "[MRGSUmp] Request consent updated (prev state: $prevState)")
                            umpConsent.listenerHolder.onReady()
                            umpConsent.onConsentChanged(false)
                        }
                        // After success, any timer or country check that is still running is
                        // cancelled.
                        this@coroutineScope.cancel()
                    }
                }
            }
        }
        // Joining while the mutex is still held means a later setup cannot start until this one
        // has fully ended.
        umpConsent.job?.join()
    }
}
