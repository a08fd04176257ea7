/*
 * Receives the mediation initialization result as one MediationResultDto through
 * onMediationInitCompleted.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto

/** Implemented in Unity's C#. */
interface UnityMediationCallback {
    fun onMediationInitCompleted(mediationResult: MediationResultDto)
}
