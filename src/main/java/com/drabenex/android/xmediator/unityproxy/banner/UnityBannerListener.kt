/*
 * Callbacks for a banner's prebidding, load, show, impression, click and dismiss, passed as DTOs.
 * onNetworkImpression also carries each network instance's result along with extras.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.InstanceResultDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto

/** Implemented in Unity's C#. */
interface UnityBannerListener {
    fun onNetworkImpression(instances: Array<InstanceResultDto>, extras: Map<String, Any>)
    fun onImpression(impressionData: ImpressionDataDto)
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)
    fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>)
    fun onFailedToLoad(error: ErrorDto, loadResult: LoadResultDto?)
    fun onFailedToShow(error: ShowErrorDto)
    fun onShowed()
    fun onClicked()
    fun onDismissed()
}
