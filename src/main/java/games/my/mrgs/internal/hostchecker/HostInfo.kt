/*
 * Immutable record of a host that returned an HTTP status: its URL string, the milliseconds until
 * the status arrived, and the status code, with a readable toString.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

internal class HostInfo(
    private val host: String,
    private val responseTimeMs: Long,
    private val httpStatusCode: Int
) : MRGSHostChecker.HostInfo {

    override fun getHost(): String = host
    override fun getResponseTimeMs(): Long = responseTimeMs
    override fun getHttpStatusCode(): Int = httpStatusCode

    override fun toString(): String {
        return "MRGSHostChecker.HostInfo(host='$host', responseTimeMs=$responseTimeMs, httpStatusCode=$httpStatusCode)"
    }
}
