/*
 * Keeps a registry of AppOpen instances keyed by random UUID strings, so a caller holding only a
 * string can drive one ad. create builds an instance through the createAppOpen factory, sets it
 * up, stores it and returns its id. Every other call looks the id up first: an unknown or
 * destroyed id does nothing, and the boolean queries return false.
 */
package com.drabenex.android.xmediator.unityproxy.appopen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object AppOpenProxy {

    private var createAppOpen: () -> AppOpen = { AppOpen() }

    private val appOpens: MutableMap<String, AppOpen> = mutableMapOf()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityAppOpenListener,
    ): String {
        val wrapperInstanceId = UUID.randomUUID().toString()
        val appOpen = createAppOpen()

        // Setup runs before the instance is stored, so if create throws, no id is returned and
        // nothing is registered.
        appOpen.create(placementId, listener)
        appOpens[wrapperInstanceId] = appOpen

        return wrapperInstanceId
    }

    @JvmStatic
    fun isReady(instanceId: String): Boolean {
        return appOpens[instanceId]?.isReady() ?: false
    }

    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean {
        return appOpens[instanceId]?.isAdSpaceCapped(adSpace) ?: false
    }

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        appOpens[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        appOpens[instanceId]?.show(activity)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity, adSpace: String) {
        appOpens[instanceId]?.show(activity, adSpace)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // Removing before destroying means a second destroy with the same id finds nothing and
        // does nothing.
        appOpens.remove(instanceId)?.destroy()
    }
}
