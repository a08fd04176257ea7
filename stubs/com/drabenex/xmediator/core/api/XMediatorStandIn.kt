// A stand-in for the ad-mediation SDK, which is not served here: the one state both API lines share
// (start, user properties, consent, ad-space shows, tracked events) and the ad that loads and shows.
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.PrebidResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.entities.UserProperties
import java.util.UUID

object XMediatorStandIn {
    /** One network of the waterfall each load walks. */
    data class Network(val name: String, val mediation: String, val ecpm: Double)

    // Settings: placements that get no fill (also from -Dxmediator.noFill=a,b), shows allowed per
    // ad space in a session, and the waterfall.
    val noFillPlacements: MutableSet<String> =
        System.getProperty("xmediator.noFill", "").split(',').filter { it.isNotBlank() }.toMutableSet()
    val adSpaceCaps: MutableMap<String, Int> = mutableMapOf()
    var waterfall: List<Network> = listOf(Network("StandInNetwork", "XMediator", 1.0))

    // The shared state.
    lateinit var context: Context
    var initialized = false
    var userProperties = UserProperties()
    var consentInformation = ConsentInformation()
    val adSpaceShows: MutableMap<String, Int> = mutableMapOf()
    val trackedEvents: MutableList<Any> = mutableListOf()
    var debuggingSuiteOpens = 0

    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        context = activity.applicationContext
        initSettings.userProperties?.let { userProperties = it }
        initSettings.consentInformation?.let { consentInformation = it }
        post {
            if (appKey.isBlank()) {
                initCallback(InitResult.Failure("The app key is empty"))
            } else {
                initialized = true
                initCallback(InitResult.Success)
                waterfall.map { it.mediation }.distinct().forEach { mediationCallback(MediationResult(it, true)) }
            }
        }
    }

    fun isAdSpaceCapped(adSpace: String): Boolean =
        adSpaceCaps[adSpace]?.let { (adSpaceShows[adSpace] ?: 0) >= it } ?: false
}

/** Every callback an ad can give; each ad's Listener picks the ones it has. */
interface AdListener {
    fun onPrebiddingFinished(result: PrebiddingResults) {}
    fun onLoaded(loadResult: LoadResult) {}
    fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {}
    fun onFailedToShow(showError: ShowError) {}
    fun onShowed() {}
    fun onImpression(impressionData: ImpressionData) {}
    fun onClicked() {}
    fun onDismissed() {}
    fun onEarnedReward() {}
}

/** One placement's ad: loads through the waterfall, shows full screen over the activity. */
internal class AdSlot(val placementId: String, private val listener: () -> AdListener?) {
    var adSpace: String? = null
    var loaded: LoadResult? = null
    val isReady get() = loaded != null

    fun load(customProperties: CustomProperties?) = XMediatorStandIn.post {
        val noFill = placementId in XMediatorStandIn.noFillPlacements
        val instances = XMediatorStandIn.waterfall.sortedByDescending { it.ecpm }.map {
            if (noFill) InstanceResult.Failure(it.name, it.mediation, "no fill")
            else InstanceResult.Success(it.name, it.mediation, it.ecpm)
        }
        val result = LoadResult(UUID.randomUUID().toString(), UUID.randomUUID().toString(), instances,
            customProperties?.all ?: emptyMap())
        listener()?.onPrebiddingFinished(PrebiddingResults(instances.map {
            PrebidResult(it.adNetwork, it is InstanceResult.Success, (it as? InstanceResult.Success)?.ecpm)
        }))
        if (result.successResultOrNull() == null) {
            loaded = null
            listener()?.onFailedToLoad(LoadError.NoFill, result)
        } else {
            loaded = result
            listener()?.onLoaded(result)
        }
    }

    /** Counts the show against its ad space and returns the impression, or null after telling why not. */
    fun consume(showAdSpace: String?): ImpressionData? {
        val result = loaded
        val error = when {
            result == null -> ShowError.NotRequested
            showAdSpace != null && XMediatorStandIn.isAdSpaceCapped(showAdSpace) -> ShowError.Capped(showAdSpace)
            else -> null
        }
        if (error != null || result == null) {
            listener()?.onFailedToShow(error ?: ShowError.NotRequested)
            return null
        }
        showAdSpace?.let { XMediatorStandIn.adSpaceShows[it] = (XMediatorStandIn.adSpaceShows[it] ?: 0) + 1 }
        val winner = result.successResultOrNull()!!
        return ImpressionData(placementId, winner.adNetwork, winner.mediation, winner.ecpm / 1000,
            result.waterfallId, result.lifecycleId, showAdSpace)
    }

    fun show(activity: Activity, showAdSpace: String?, rewarded: Boolean) = XMediatorStandIn.post {
        val impression = consume(showAdSpace) ?: return@post
        loaded = null
        val screen = FrameLayout(activity).apply { setBackgroundColor(Color.DKGRAY) }
        screen.addView(TextView(activity).apply {
            text = "Ad: ${impression.adNetwork}"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = "xmediator-ad"
            setOnClickListener { listener()?.onClicked() }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        screen.addView(Button(activity).apply {
            text = "Close"
            contentDescription = "xmediator-close"
            setOnClickListener {
                (screen.parent as? ViewGroup)?.removeView(screen)
                if (rewarded) listener()?.onEarnedReward()
                listener()?.onDismissed()
            }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        activity.addContentView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listener()?.onShowed()
        listener()?.onImpression(impression)
    }
}
