/*
 * Receives the SDK's initialization result as one InitResultDto through onInitCompleted.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto

/** Implemented in Unity's C#. */
interface UnityInitCallback {
    fun onInitCompleted(initResult: InitResultDto)
}
