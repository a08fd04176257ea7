/*
 * Keeps a registry of Rewarded wrappers keyed by random UUID strings, the handle that create
 * returns and every other call takes. A lookup with an unknown or destroyed id yields false for
 * queries and does nothing for commands.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

internal object RewardedProxy {

    private var createRewarded: () -> Rewarded = {
        Rewarded()
    }
    private val rewardeds: MutableMap<String, Rewarded> = mutableMapOf()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityRewardedListener,
    ): String {
        // A fresh UUID per call gives two creates for the same placement separate entries.
        val instanceId = UUID.randomUUID().toString()

        val rewarded = createRewarded()
        rewarded.create(placementId, listener)

        rewardeds[instanceId] = rewarded

        return instanceId
    }

    @JvmStatic
    fun isReady(instanceId: String): Boolean {
        return rewardeds[instanceId]?.isReady() ?: false
    }

    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean {
        return rewardeds[instanceId]?.isAdSpaceCapped(adSpace) ?: false
    }

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        rewardeds[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        rewardeds[instanceId]?.show(activity)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity, adSpace: String) {
        rewardeds[instanceId]?.show(activity, adSpace)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed at once while the core destroy is only posted, so later calls with
        // this id find nothing even before the ad is destroyed.
        rewardeds.remove(instanceId)?.destroy()
    }
}
