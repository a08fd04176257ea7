/*
 * Copies every field of an ImpressionData into the DTO one to one, including a null adSpace.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ImpressionData

/**
 * One impression for Unity; revenue is in USD.
 */
class ImpressionDataDto(
    val placementId: String,
    val adNetwork: String,
    val mediation: String,
    val revenue: Double,
    val waterfallId: String,
    val lifecycleId: String,
    val adSpace: String?,
) {
    companion object {
        /**
         * Copies the fields in constructor order.
         */
        fun from(impressionData: ImpressionData) = with(impressionData) {
            ImpressionDataDto(placementId, adNetwork, mediation, revenue, waterfallId, lifecycleId, adSpace)
        }
    }
}
