/*
 * Gives logging one shared UNITY-PROXY category, reached as Category.unityProxy.
 */
package com.weldedor.android.xmediator.unityproxy.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val loggerCategory = Category("UNITY-PROXY")

val Category.Companion.unityProxy: Category get() = loggerCategory
