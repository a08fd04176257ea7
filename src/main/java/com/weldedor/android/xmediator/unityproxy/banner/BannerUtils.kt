/*
 * Defines the BANNER-UNITY logging category and a View extension that brings a view to the front
 * of its parent ViewGroup when it is not already the last child.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private val loggerCategory = Category("BANNER-UNITY")

val Category.Companion.bannerUnity: Category get() = loggerCategory

internal fun View.ensureIsOnTop() {
    (parent as? ViewGroup)?.let { viewGroup ->
        val childIndex = viewGroup.indexOfChild(this)
        // The last child draws on top. With three children and the view at index 1, 1 differs from
        // 2, so it moves. A view with no ViewGroup parent is left alone.
        if (childIndex != viewGroup.childCount - 1) {
            XMediatorLogger.debug(Category.bannerUnity) { "Banner may be overlapped, moving to top..." }
            bringToFront()
        }
    }
}
