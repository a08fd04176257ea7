// A stand-in for the ad-mediation SDK's logger, which is not served here: writes to logcat.
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

object XMediatorLogger {
    fun debug(category: Category, message: () -> String) {
        Log.d("XMediator/${category.name}", message())
    }

    fun info(category: Category, message: () -> String) {
        Log.i("XMediator/${category.name}", message())
    }

    fun warning(category: Category, message: () -> String) {
        Log.w("XMediator/${category.name}", message())
    }
}
