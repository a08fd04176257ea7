/*
 * Receives an interstitial's events, from the prebidding results through load, show, impression
 * and click to dismissal. Each event is one call carrying data objects or nothing.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto

/** Implemented in Unity's C#. */
interface UnityInterstitialListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)
    fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>)
    /**
     * The error is always given, but loadResult is nullable, so a failed load may arrive without a
     * load result.
     */
    fun onFailedToLoad(error: ErrorDto, loadResult: LoadResultDto?)
    fun onFailedToShow(error: ShowErrorDto)
    fun onShowed()
    fun onImpression(impressionData: ImpressionDataDto)
    fun onClicked()
    fun onDismissed()
}
