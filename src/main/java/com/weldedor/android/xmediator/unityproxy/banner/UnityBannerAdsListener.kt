/*
 * Receives banner events for Unity. Each call names its placement by id, so one listener can serve
 * several placements.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto

/** Implemented in Unity's C#. */
interface UnityBannerAdsListener {
    fun onLoaded(placementId: String, loadResult: LoadResultDto)
    fun onClicked(placementId: String)
    fun onImpression(placementId: String, impressionData: ImpressionDataDto)
}
