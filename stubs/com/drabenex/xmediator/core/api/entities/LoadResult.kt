// A stand-in for the ad-mediation SDK's load and show entities, which are not served here.
package com.drabenex.xmediator.core.api.entities

class LoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<InstanceResult>,
    val extras: Map<String, Any>,
) {
    /** The first instance that filled, or null when none did. */
    fun successResultOrNull(): InstanceResult.Success? = instances.firstOrNull { it is InstanceResult.Success } as InstanceResult.Success?
}

sealed class InstanceResult(val adNetwork: String, val mediation: String) {
    class Success(adNetwork: String, mediation: String, val ecpm: Double) : InstanceResult(adNetwork, mediation)
    class Failure(adNetwork: String, mediation: String, val reason: String) : InstanceResult(adNetwork, mediation)
}

class PrebidResult(val network: String, val success: Boolean, val bid: Double?)

class PrebiddingResults(val results: List<PrebidResult>)

sealed class LoadError(val message: String) {
    object NoFill : LoadError("No ad available for this placement")
}

sealed class ShowError(val message: String) {
    object NotRequested : ShowError("No ad loaded for this placement")
    class Capped(adSpace: String) : ShowError("Ad space $adSpace is capped")
}

class ImpressionData(
    val placementId: String,
    val adNetwork: String,
    val mediation: String,
    val revenue: Double,
    val waterfallId: String,
    val lifecycleId: String,
    val adSpace: String?,
)
