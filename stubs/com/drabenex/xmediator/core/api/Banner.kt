// A stand-in for the ad-mediation SDK's banner, which is not served here (see XMediatorStandIn): a
// plain coloured view that shows the network once loaded.
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.LoadResult

class Banner private constructor(placementId: String, size: Size) {
    interface Listener : AdListener {
        fun onNetworkImpression(loadResult: LoadResult) {}
    }

    /** Width and height in dp. */
    sealed class Size(val width: Int, val height: Int) {
        object Phone : Size(320, 50)
        object Tablet : Size(728, 90)
        object Mrec : Size(300, 250)
        class Adaptive(width: Int) : Size(width, if (width >= 728) 90 else 50) {
            companion object {
                /** As wide as the screen, or maxWidth dp when that is smaller. */
                fun create(activity: Activity, maxWidth: Int?): Size {
                    val screenWidth = activity.resources.configuration.screenWidthDp
                    return Adaptive(maxWidth?.coerceAtMost(screenWidth) ?: screenWidth)
                }
            }
        }
    }

    private var listener: Listener? = null
    private val slot = AdSlot(placementId, ::relay)

    val view: View = TextView(XMediatorStandIn.context).apply {
        val density = resources.displayMetrics.density
        minWidth = (size.width * density).toInt()
        minHeight = (size.height * density).toInt()
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(30, 90, 160))
        setTextColor(Color.WHITE)
        setOnClickListener { listener?.onClicked() }
    }

    val isReady: Boolean get() = slot.isReady

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun load() = slot.load(null)

    fun load(customProperties: CustomProperties) = slot.load(customProperties)

    fun setAdSpace(adSpace: String?) {
        slot.adSpace = adSpace
    }

    fun destroy() {
        listener = null
    }

    /** A loaded banner is on screen at once: it counts its impression as it loads. */
    private fun relay(): AdListener? = listener?.let { banner ->
        object : AdListener by banner {
            override fun onLoaded(loadResult: LoadResult) {
                (view as TextView).text = "Ad: ${loadResult.successResultOrNull()?.adNetwork}"
                banner.onLoaded(loadResult)
                banner.onNetworkImpression(loadResult)
                slot.consume(slot.adSpace)?.let { banner.onImpression(it) }
            }
        }
    }

    companion object {
        fun create(placementId: String, size: Size) = Banner(placementId, size)
    }
}
