/*
 * Implements the shared age-range request flow that platform subclasses plug into. A caller's
 * requestAgeRange launches a coroutine that may refresh compliance info first, then tries a
 * sandbox content provider and falls back to the subclass's real request, all under one timeout.
 * On success it stores the legal status and the response. On failure it maps each exception type
 * to an MRGSError and adds the latest compliance info. Both outcomes are delivered to the callback
 * on the main thread.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeGateRemoteConfigBehavior
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import games.my.mrgs.age.gate.internal.exceptions.MRGSAgeGateException
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.ComplianceInfo
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.internal.utils.unwrapCancellationException
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

abstract class BaseAgeGate : MRGSAgeGate() {

    /**
     * Lazy, so the abstract name is read only on first launch rather than during base
     * construction. SupervisorJob keeps one failed request from cancelling other requests in
     * flight.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))
    }

    /**
     * Error domain
     */
    protected abstract val domain: String

    /**
     * Environment name
     */
    protected abstract val name: String

    /**
     * Sandbox platform
     */
    protected abstract val platformSandbox: MRGSPlatform?

    final override val config: MRGSAgeGateConfig
        get() = AgeGateProvider.config

    final override fun setUp(context: Context, projectId: String, projectSecret: String) {
        // Keeps the application context when one exists, and falls back to the given context when
        // it is null.
        val appContext = context.applicationContext ?: context

        // Both credentials are checked before anything is passed to AgeGateProvider.
        requireNotEmpty(projectId) { "projectId cannot be null or empty" }
        requireNotEmpty(projectSecret) { "projectSecret cannot be null or empty" }
        AgeGateProvider.setUp(appContext, projectId, projectSecret)
    }

    final override fun requestAgeRange(context: Context, callback: BiConsumer<MRGSAgeRangeResponse, MRGSError>) {
        Log.d(TAG, "[$name] #requestAgeRange")

        // The whole flow runs off the main thread on Dispatchers.Default. Only the callback hops
        // to Main.
        scope.launch {
            val error: MRGSError?

            try {
                AgeGateProvider.logEvent(context, Event.Requested())

                // With the BEFORE behavior, compliance info is fetched fresh before the age
                // request. Otherwise the stored copy is read and only checked for skipAgeGate.
                val forceRefreshInfo = config.requestAgeRangeBehavior == MRGSAgeGateRemoteConfigBehavior.BEFORE

                // A null info means no skip check happens.
                requestComplianceInfo(context, forceRefreshInfo)?.also { info ->
                    if (info.skipAgeGate) {
                        // This exception is caught by the MRGSAgeGateException branch below, so
                        // the caller receives SKIPPED under the MRGS domain.
                        val code = MRGSAgeGateErrors.SKIPPED.code
                        throw MRGSAgeGateException(code, "requestAgeRange was skipped by compliance info")
                    }
                }

                // For example, a setting of 10 seconds becomes 10000 ms. Zero or a negative value
                // becomes Long.MAX_VALUE, which in practice means no limit.
                val timeout = if (config.requestAgeRangeTimeoutSeconds > 0) {
                    TimeUnit.SECONDS.toMillis(config.requestAgeRangeTimeoutSeconds)
                } else {
                    Long.MAX_VALUE
                }

                val remote = requestAgeRangeWithTimeout(context, timeout)

                Log.d(TAG, "[$name]#requestAgeRange response: $remote")

                // Side effects run in this order before the callback: the global legal status is
                // set, the status event is logged, then the response is remembered.
                MRGS.setAgeGateLegalStatus(remote.ageLegalStatus)
                AgeGateProvider.logEvent(context, remote.userLegalStatus.toEvent())
                AgeGateProvider.rememberLastResponse(context, remote)

                withContext(Dispatchers.Main) {
                    callback.sendResponse(remote)
                }

                // Required so that success does not fall through to the error path below. Each
                // catch branch below assigns error exactly once.
                return@launch
            } catch (thr: Throwable) {
                Log.d(TAG, "[$name]#requestAgeRange failed: ${thr.message}", thr)

                // Branches are tried top to bottom, so the first matching exception type decides
                // the domain and code.
                when (thr) {
                    is AgeRangeApiException -> {
                        val code = thr.code
                        val message = "[AgeRangeApiException] ${thr.message ?: "unknown error"}"
                        AgeGateProvider.logEvent(context, Event.Error(domain, code, message))
                        error = MRGSError(domain, code, message)
                    }

                    is ApiException -> {
                        val code = thr.code
                        val message = "[ApiException] $code, ${thr.message ?: "unknown error"}"
                        AgeGateProvider.logEvent(context, Event.Error(domain, code, message))
                        // The server code is kept only inside the message. The caller sees UNKNOWN
                        // as the code.
                        error = MRGSError(domain, MRGSAgeRangeResponseErrors.UNKNOWN.code, message)
                    }

                    is MRGSAgeGateException -> {
                        val domain = MRGSError.MRGS_DOMAIN
                        val code = thr.code
                        val message = thr.message ?: "unknown error"
                        AgeGateProvider.logEvent(context, Event.Error(domain, code, message))
                        // The two-argument MRGSError is used here, while the event log records
                        // MRGS_DOMAIN explicitly.
                        error = MRGSError(code, message)
                    }

                    is TimeoutCancellationException -> {
                        val domain = MRGSError.MRGS_DOMAIN
                        val code = MRGSAgeGateErrors.TIMEOUT_ERROR.code
                        val message = thr.message ?: MRGSAgeGateErrors.TIMEOUT_ERROR.message
                        AgeGateProvider.logEvent(context, Event.Error(domain, code, message))
                        error = MRGSError(code, message)
                    }

                    else -> {
                        val code = MRGSAgeRangeResponseErrors.UNKNOWN.code
                        // Any other failure is reported as UNKNOWN under this gate's domain, with
                        // the unwrapped cause's message.
                        val message = "[Other] ${thr.unwrapCancellationException().message ?: "unknown error"}"
                        AgeGateProvider.logEvent(context, Event.Error(domain, code, message))
                        error = MRGSError(domain, MRGSAgeRangeResponseErrors.UNKNOWN.code, message)
                    }
                }
            }

            // Reads the stored compliance info without a refresh. This way the failure callback
            // carries whatever info exists alongside the error.
            val info = requestComplianceInfo(context, forceRefresh = false)

            withContext(Dispatchers.Main) {
                callback.sendError(info, error)
            }
        }
    }

    /**
     * Receives an age range or throws an exception
     */
    protected abstract suspend fun requestAgeRange(context: Context): MRGSAgeRangeResponse

    /**
     * Request compliance info
     */
    private suspend fun requestComplianceInfo(context: Context, forceRefresh: Boolean): ComplianceInfo? {
        val gdprImpl = MRGSGDPR.getInstance() as GDPR

        // Without a refresh, the stored info is returned as is and no projectId is needed.
        if (!forceRefresh) {
            return gdprImpl.getLatestComplianceInfo(context)
        }

        // A forced refresh needs the projectId saved by setUp. Its absence is reported as
        // INVALID_PARAMS.
        val projectId = AgeGateProvider.projectId
        if (projectId.isNullOrEmpty()) {
            val code = MRGSAgeGateErrors.INVALID_PARAMS.code

            throw MRGSAgeGateException(
                code,
                "Invalid condition: MRGSAgeGateConfig#remoteConfig is BEFORE, " +
                        "but MRGSAgeGate#setUp has never been called."
            )
        }

        // Suspends until checkCompliance invokes the Consumer, then resumes with the info it
        // delivered.
        return suspendCoroutine { continuation ->
            gdprImpl.checkCompliance(context, projectId, Consumer { info -> continuation.resume(info) })
        }
    }

    /**
     * Requests an age range and waits with a timeout.
     *
     * The age range is taken from the sandbox first.
     * If it is not possible to take it from the sandbox, then we will try to request the actual age range.
     */
    protected suspend fun requestAgeRangeWithTimeout(context: Context, timeout: Long): MRGSAgeRangeResponse {
        return withTimeout(timeout) {
            // The sandbox result wins whenever it is non-null. A null falls through to the
            // subclass request. Both calls share the same timeout budget.
            requestAgeRangeSandbox(context) ?: requestAgeRange(context)
        }
    }

    /**
     * Request age range from sandbox
     */
    @Suppress("LongMethod")
    private suspend fun requestAgeRangeSandbox(context: Context): MRGSAgeRangeResponse? {
        // The content query runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val platformName = toSandboxName(platformSandbox)

                queryAgeRangeOrException(context, platformSandbox) { builder ->
                    builder.scheme("content")
                    builder.authority("mrgs_app_age_gate_sandbox")
                    builder.path("getUserAgeData")
                    builder.appendQueryParameter("platform", platformName)
                }
            } catch (exception: Exception) {
                // Timeouts and API errors propagate to the caller. Any other exception returns
                // null, so the real request is tried instead.
                when (exception) {
                    is TimeoutCancellationException -> throw exception

                    is AgeRangeApiException -> {
                        // On Samsung, codes other than an outdated or missing store are reported as ApiException
                        if (platformSandbox == MRGSPlatform.SAMSUNG
                            && exception.code != ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code
                            && exception.code != ResponseStatus.PLAY_STORE_NOT_FOUND.code
                        ) {
                            // In requestAgeRange, this becomes UNKNOWN for the caller, unlike an
                            // AgeRangeApiException, whose code is passed through.
                            throw ApiException(exception.code, "[SandboxMode] ${exception.message}")
                        }
                        // The code is kept, and the message is prefixed so sandbox failures can be
                        // told apart in logs.
                        throw AgeRangeApiException(exception.code, "[SandboxMode] ${exception.message}")
                    }

                    else -> null
                }
            }
        }
    }

    companion object {

        private const val TAG = "MRGService"

    }
}
