/*
 * Keeps a registry of Banner instances under random UUID strings and forwards each call to the
 * banner registered under the given id. Of the two create overloads, one places the banner by a
 * position code and the other by x and y coordinates. Calls with an unknown id do nothing, and
 * isReady then returns false.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object BannerProxy {

    private var createBanner: () -> Banner = { Banner() }

    private val banners: MutableMap<String, Banner> = mutableMapOf()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        val banner = createBanner()
        banner.create(activity, placementId, size, position, listener)
        // The banner is set up first and then stored under the new id, so the returned id is
        // already usable.
        return UUID.randomUUID().toString().also { banners[it] = banner }
    }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        val banner = createBanner()
        banner.create(activity, placementId, size, x, y, listener)
        return UUID.randomUUID().toString().also { banners[it] = banner }
    }

    @JvmStatic
    fun isReady(instanceId: String): Boolean {
        // Here readiness is a property of Banner rather than a method call.
        return banners[instanceId]?.isReady ?: false
    }

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        banners[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun setPosition(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.setPosition(x, y)
    }

    @JvmStatic
    fun setAdSpace(instanceId: String, adSpace: String?) {
        banners[instanceId]?.setAdSpace(adSpace)
    }

    @JvmStatic
    fun show(instanceId: String) {
        banners[instanceId]?.show()
    }

    @JvmStatic
    fun show(instanceId: String, position: Int) {
        banners[instanceId]?.show(position)
    }

    @JvmStatic
    fun show(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.show(x, y)
    }

    @JvmStatic
    fun hide(instanceId: String) {
        banners[instanceId]?.hide()
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed before it is destroyed, so later calls with this id, including
        // another destroy, do nothing.
        banners.remove(instanceId)?.destroy()
    }
}
