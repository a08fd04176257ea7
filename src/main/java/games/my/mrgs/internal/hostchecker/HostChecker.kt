/*
 * Sends HTTP HEAD requests to a list of URLs in parallel on the IO dispatcher, at most eight at a
 * time, retrying each host as the config allows. Each host yields either a Reachable outcome, with
 * its status code and elapsed time, or an Unreachable one, with an MRGSError whose code comes from
 * the exception type. Reachable hosts are then sorted fastest first. The combined result goes once
 * to the callback on callbackDispatcher, which is Main by default, and an exception thrown by the
 * callback is logged instead of propagating.
 */
package games.my.mrgs.internal.hostchecker

import android.util.Log
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSHostChecker
import games.my.mrgs.utils.optional.Consumer
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private const val TAG = "MRGSHostChecker"
/**
 * The Semaphore that enforces this is created per check call, so two overlapping calls can each
 * run eight requests.
 */
private const val MAX_CONCURRENT_CHECKS = 8

class HostChecker @JvmOverloads constructor(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(TAG)),
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) : MRGSHostChecker() {

    override fun check(hosts: List<String>, callback: Consumer<MRGSHostChecker.HostCheckResult>) {
        val config = MRGSHostChecker.HostCheckConfig.newBuilder().build()
        check(hosts, config, callback)
    }

    override fun check(
        hosts: List<String>,
        config: MRGSHostChecker.HostCheckConfig,
        callback: Consumer<MRGSHostChecker.HostCheckResult>
    ) {
        // An empty list fails synchronously before anything is launched. A blank or malformed
        // entry does not fail here; it becomes an unreachable result.
        require(hosts.isNotEmpty()) { "hosts must not be empty" }
        // The copy is taken before launching, so the caller mutating its list afterwards does not
        // change the run.
        val hostsCopy = hosts.toList()

        scope.launch(Dispatchers.IO) {
            val semaphore = Semaphore(MAX_CONCURRENT_CHECKS)
            // map keeps input order, and checkHost turns failures into Unreachable outcomes, so
            // one bad host does not cancel the other async checks.
            val outcomes: List<HostOutcome> = hostsCopy.map { host ->
                async {
                    semaphore.withPermit {
                        checkHost(host, config)
                    }
                }
            }.awaitAll()

            // sortedBy is stable, so hosts with equal times keep their input order, and the first
            // element becomes the best host.
            val reachableHosts = outcomes.filterIsInstance<HostOutcome.Reachable>()
                .map { it.info }
                .sortedBy { it.responseTimeMs }
            val unreachableHosts = outcomes.filterIsInstance<HostOutcome.Unreachable>()
                .map { it.info }

            withContext(callbackDispatcher) {
                try {
                    // The qualified name selects this package's result class over the nested
                    // MRGSHostChecker type of the same name.
                    val result = games.my.mrgs.internal.hostchecker.HostCheckResult(reachableHosts, unreachableHosts)
                    callback.accept(result)
                } catch (ex: Exception) {
                    Log.e(TAG, "MRGSHostChecker#check consumer threw exception (ignore it): ", ex)
                }
            }
        }
    }

    /**
     * An invalid URL gets code -1 without any network attempt. Otherwise the method returns on the
     * first attempt that yields any HTTP status, including 4xx and 5xx.
     */
    private suspend fun checkHost(host: String, config: MRGSHostChecker.HostCheckConfig): HostOutcome {
        val url = try {
            validateUrl(host)
        } catch (e: Exception) {
            return unreachable(host, -1, message(e))
        }

        // For example, retryCount 2 gives 3 attempts, with the delay applied only before the
        // second and third.
        val attempts = config.retryCount + 1
        var lastException: Exception? = null

        repeat(attempts) { attempt ->
            if (attempt > 0 && config.retryDelayMs > 0) {
                delay(config.retryDelayMs)
            }

            var connection: HttpURLConnection? = null
            try {
                // HEAD avoids downloading a body. Redirects are not followed, so a 3xx counts as a
                // reply. Caching is off so every attempt reaches the network.
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = config.connectTimeoutMs.toInt()
                    readTimeout = config.readTimeoutMs.toInt()
                    instanceFollowRedirects = false
                    useCaches = false
                }

                // Timing starts before responseCode, which performs the connect and the request,
                // so the elapsed time covers connection setup and the server's reply.
                val start = System.nanoTime()
                val responseCode = connection.responseCode
                // HttpURLConnection returns -1 when the reply is not valid HTTP, and that counts
                // as a failed attempt.
                if (responseCode < 0) {
                    throw IOException("Server returned no HTTP response")
                }
                val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)

                return HostOutcome.Reachable(
                    games.my.mrgs.internal.hostchecker.HostInfo(host, elapsedMs, responseCode)
                )
            } catch (e: Exception) {
                // Only the final attempt's exception decides the reported code and message.
                lastException = e
            } finally {
                // Runs on the success return as well, so every attempt's connection is released.
                connection?.disconnect()
            }
        }

        return unreachable(host, errorCode(lastException), message(lastException))
    }

    @Throws(MalformedURLException::class)
    private fun validateUrl(host: String): URL {
        require(host.isNotBlank()) { "host must not be empty" }
        val uri = URI.create(host.trim())
        val scheme = uri.scheme
        require(scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
            "Host URL must use HTTP or HTTPS: $host"
        }
        require(uri.host != null) { "Invalid host URL: $host" }
        return uri.toURL()
    }

    // Maps the first recognised exception in the cause chain to an error code.
    private fun errorCode(error: Exception?): Int {
        // Order matters because the four specific types all extend IOException. For example, a
        // wrapper whose cause is a ConnectException yields -4, a cause chain with no IOException
        // yields -7, and null also yields -7.
        var cause: Throwable? = error
        while (cause != null) {
            when (cause) {
                is UnknownHostException -> return -2
                is SocketTimeoutException -> return -3
                is ConnectException -> return -4
                is SSLException -> return -5
                is IOException -> return -6
            }
            cause = cause.cause
        }
        return -7
    }

    private fun unreachable(host: String, code: Int, message: String): HostOutcome.Unreachable {
        return HostOutcome.Unreachable(
            games.my.mrgs.internal.hostchecker.UnreachableHostInfo(host, MRGSError(code, message))
        )
    }

    private fun message(t: Throwable?): String {
        // Falls back to the exception's simple class name when its message is null or empty, and
        // to fixed text when there is no throwable.
        return t?.message.takeUnless { it.isNullOrEmpty() } ?: (t?.javaClass?.simpleName ?: "Unknown host check error")
    }

    /**
     * Lets the awaited outcomes be split into reachable and unreachable lists by type.
     */
    private sealed class HostOutcome {
        class Reachable(val info: MRGSHostChecker.HostInfo) : HostOutcome()
        class Unreachable(val info: MRGSHostChecker.UnreachableHostInfo) : HostOutcome()
    }
}
