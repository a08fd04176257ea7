package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View

/**
 * Keeps the banner above the views the game adds later: on each layout of the hierarchy it moves
 * the banner back on top.
 */
internal class BannerOnTopHierarchyLayoutChangeListener(private val banner: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        banner.ensureIsOnTop()
    }
}
