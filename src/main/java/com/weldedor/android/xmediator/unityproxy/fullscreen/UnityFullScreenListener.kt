/*
 * Receives full-screen ad events for each placement, from load through show, impression and click
 * to dismissal. The rewarded listener extends it with onEarnedReward.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto

/** Implemented in Unity's C#. */
interface UnityFullScreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResultDto)
    fun onFailedToShow(placementId: String, showError: ShowErrorDto)
    fun onShowed(placementId: String)
    fun onImpression(placementId: String, impressionData: ImpressionDataDto)
    fun onClicked(placementId: String)
    fun onDismissed(placementId: String)
}
