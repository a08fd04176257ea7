/*
 * Holds the retry and timeout settings for host checks and builds them through a validating
 * builder that starts from zero retries, zero delay and 10-second connect and read timeouts. Each
 * setter rejects an out-of-range value with IllegalArgumentException and returns the builder so
 * calls can chain. build copies the builder's current values into a config whose getters only read
 * them.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker
import java.util.concurrent.TimeUnit

internal class HostCheckConfig(
    private val retryCount: Int,
    private val retryDelayMs: Long,
    private val connectTimeoutMs: Long,
    private val readTimeoutMs: Long
) : MRGSHostChecker.HostCheckConfig() {

    override fun getRetryCount(): Int = retryCount
    override fun getRetryDelayMs(): Long = retryDelayMs
    override fun getConnectTimeoutMs(): Long = connectTimeoutMs
    override fun getReadTimeoutMs(): Long = readTimeoutMs

    internal class Builder : MRGSHostChecker.HostCheckConfig.Builder() {
        private var retryCount: Int = 0
        private var retryDelayMs: Long = 0
        private var connectTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)
        private var readTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)

        override fun setRetryCount(retryCount: Int): MRGSHostChecker.HostCheckConfig.Builder {
            // Zero is allowed and means a single attempt with no retries.
            require(retryCount >= 0) { "retryCount must not be negative" }
            this.retryCount = retryCount
            return this
        }

        override fun setRetryDelayMs(retryDelayMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            require(retryDelayMs >= 0) { "retryDelayMs must not be negative" }
            this.retryDelayMs = retryDelayMs
            return this
        }

        override fun setConnectTimeoutMs(connectTimeoutMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            val intMax = Int.MAX_VALUE.toLong()
            // The upper bound keeps the later toInt conversion for the connection timeout from
            // overflowing, so 3_000_000_000 is rejected. Zero is excluded because
            // HttpURLConnection treats a zero timeout as infinite.
            require(connectTimeoutMs in 1..intMax) { "connectTimeoutMs must be between 1 and $intMax" }
            this.connectTimeoutMs = connectTimeoutMs
            return this
        }

        override fun setReadTimeoutMs(readTimeoutMs: Long): MRGSHostChecker.HostCheckConfig.Builder {
            val intMax = Int.MAX_VALUE.toLong()
            require(readTimeoutMs in 1..intMax) { "readTimeoutMs must be between 1 and $intMax" }
            this.readTimeoutMs = readTimeoutMs
            return this
        }

        override fun build(): MRGSHostChecker.HostCheckConfig {
            // Later setter calls do not affect a config already built, because the values are
            // passed by value.
            return HostCheckConfig(
                retryCount,
                retryDelayMs,
                connectTimeoutMs,
                readTimeoutMs
            )
        }

    }
}
