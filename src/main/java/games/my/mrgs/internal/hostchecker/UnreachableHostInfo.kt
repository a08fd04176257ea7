/*
 * Immutable pairing of a host string that could not be checked with the MRGSError describing why,
 * plus a toString for logging.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSHostChecker

internal class UnreachableHostInfo(
    private val host: String,
    private val error: MRGSError
) : MRGSHostChecker.UnreachableHostInfo {

    override fun getHost(): String = host
    override fun getError(): MRGSError = error

    override fun toString(): String {
        return "MRGSHostChecker.UnreachableHostInfo(host='$host', error=$error)"
    }
}
