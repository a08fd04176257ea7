/*
 * Wraps the outcome of one check run, copying both lists on construction so later changes to the
 * caller's lists do not show through. The best host is the first reachable entry, or null when no
 * host answered.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

internal class HostCheckResult(
    hosts: List<MRGSHostChecker.HostInfo>,
    unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo>
) : MRGSHostChecker.HostCheckResult {

    private val hosts: List<MRGSHostChecker.HostInfo> = hosts.toList()
    private val unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo> = unreachableHosts.toList()

    override fun getBestHost(): MRGSHostChecker.HostInfo? = hosts.firstOrNull()
    override fun getHosts(): List<MRGSHostChecker.HostInfo> = hosts
    override fun getUnreachableHosts(): List<MRGSHostChecker.UnreachableHostInfo> = unreachableHosts
}
