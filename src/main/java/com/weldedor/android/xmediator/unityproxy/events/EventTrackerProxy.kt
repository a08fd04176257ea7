/*
 * Forwards purchase, ad-opportunity and app events from DTOs to the event tracker of XMediatorAds.
 * Each call is queued on mainThreadExecutor, so the tracker is always reached through that
 * executor whatever thread the caller is on.
 */
package com.weldedor.android.xmediator.unityproxy.events

import com.drabenex.android.xmediator.unityproxy.dto.AdOpportunityEventDto
import com.drabenex.android.xmediator.unityproxy.dto.AppEventDto
import com.drabenex.android.xmediator.unityproxy.dto.PurchaseEventDto
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.unityproxy.utils.unityProxy

import java.util.concurrent.Executor

object EventTrackerProxy {

    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun trackPurchase(purchaseEventDto: PurchaseEventDto) {
        // The DTO is converted inside the queued block, so the conversion runs on the executor's
        // thread.
        runOnMainThread { XMediatorAds.getEventTracker().track(purchaseEventDto.toPurchaseEvent()) }
    }

    @JvmStatic
    fun trackAdOpportunity(adOpportunityEventDto: AdOpportunityEventDto) {
        // Unlike the other two methods, conversion happens here on the caller's thread. A null
        // result means the ad type is not recognized, and then a warning is logged and nothing is
        // queued.
        adOpportunityEventDto.toAdOpportunityEvent()?.let { event ->
            runOnMainThread { XMediatorAds.getEventTracker().track(event) }
        }
            ?: XMediatorLogger.warning(Category.unityProxy) {
                "Attempted to track adOpportunity for unknown ad type: ${adOpportunityEventDto.adType}"
            }
    }

    @JvmStatic
    fun trackAppEvent(appEventDto: AppEventDto) {
        runOnMainThread { XMediatorAds.getEventTracker().track(appEventDto.toAppEvent()) }
    }

    private fun runOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

}
