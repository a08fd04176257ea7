/*
 * Keeps a registry of Interstitial objects, each under a random UUID string that Unity uses as an
 * opaque handle. Every later call looks the handle up. An unknown or already destroyed id makes
 * commands do nothing and makes queries answer false.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity

import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto

import java.util.UUID

import kotlin.jvm.JvmStatic

object InterstitialProxy {
    /**
     * The factory for new entries; by default it builds an Interstitial with the shared default
     * executors.
     */
    private var createInterstitial: () -> Interstitial = { Interstitial() }
    private val interstitials: MutableMap<String, Interstitial> = mutableMapOf()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityInterstitialListener,
    ): String {
        // The handle is returned before the posted create has run, so an immediate isReady
        // answers false.
        val id = UUID.randomUUID().toString()
        // The entry is stored before create's posted block has run, so load or show sent right
        // after could find the field unassigned.
        interstitials[id] = createInterstitial().apply {
            create(placementId, listener)
        }
        return id
    }

    /**
     * Gives false both for an unknown id and for one whose ad is not ready.
     */
    @JvmStatic
    fun isReady(instanceId: String): Boolean =
        interstitials[instanceId]?.isReady() ?: false

    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean =
        interstitials[instanceId]?.isAdSpaceCapped(adSpace) ?: false

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        interstitials[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        interstitials[instanceId]?.show(activity)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity, adSpace: String) {
        interstitials[instanceId]?.show(activity, adSpace)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed before destroy is posted, so a second destroy with the same id does
        // nothing.
        interstitials.remove(instanceId)?.destroy()
    }
}
