package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebidResult

/**
 * A load's waterfall for Unity: its ids and each network's result, in waterfall order.
 */
class LoadResultDto(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: Array<InstanceResultDto>,
) {
    companion object {
        fun from(loadResult: LoadResult) = LoadResultDto(
            waterfallId = loadResult.waterfallId,
            lifecycleId = loadResult.lifecycleId,
            instances = loadResult.toInstancesDtoArray(),
        )
    }
}

/**
 * One network's result: ecpm is set when it filled, reason when it did not.
 */
class InstanceResultDto(
    val adNetwork: String,
    val mediation: String,
    val success: Boolean,
    val ecpm: Double?,
    val reason: String?,
)

class PrebidResultDto(val network: String, val success: Boolean, val bid: Double?)

fun LoadResult.toInstancesDtoArray(): Array<InstanceResultDto> = instances.map { it.toDto() }.toTypedArray()

fun InstanceResult.toDto() = when (this) {
    is InstanceResult.Success -> InstanceResultDto(adNetwork, mediation, true, ecpm, null)
    is InstanceResult.Failure -> InstanceResultDto(adNetwork, mediation, false, null, reason)
}

fun PrebidResult.toPrebidResultDto() = PrebidResultDto(network, success, bid)
