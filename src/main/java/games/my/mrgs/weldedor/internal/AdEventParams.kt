package games.my.mrgs.weldedor.internal

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceResult

/**
 * The ad data sent with a revenue event. The tracker reads "auction_id" and "ad_unit" into their own
 * fields; every other key goes in the event's custom params.
 */
internal object AdEventParams {
    /** For one filled instance of a load's waterfall; the load's extras go along as text. */
    fun create(
        instance: InstanceResult.Success,
        placementId: String,
        waterfallId: String,
        lifecycleId: String,
        extras: Map<String, Any>,
    ): Map<String, String> = extras.mapValues { it.value.toString() } + mapOf(
        "ad_unit" to placementId,
        "auction_id" to waterfallId,
        "lifecycle_id" to lifecycleId,
        "ecpm" to instance.ecpm.toString(),
    )

    /** For one impression. */
    fun create(placementId: String, data: ImpressionData): Map<String, String> = mapOf(
        "ad_unit" to placementId,
        "auction_id" to data.waterfallId,
        "lifecycle_id" to data.lifecycleId,
    ) + listOfNotNull(data.adSpace?.let { "ad_space" to it })
}
