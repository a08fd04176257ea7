package games.my.mrgs.internal.utils

import android.app.Activity
import android.graphics.Color

import androidx.core.view.WindowCompat

/**
 * The colour and appearance of the system bars for [EdgeToEdge.enable]; a dark style draws light icons.
 */
class SystemBarStyle private constructor(val scrim: Int, val isDark: Boolean) {
    companion object {
        @JvmStatic
        fun dark(scrim: Int) = SystemBarStyle(scrim, true)
    }
}

/**
 * Lets an activity draw behind the system bars, coloured with the style's scrim; layouts that fit the system
 * windows keep their content below the bars.
 */
object EdgeToEdge {
    @JvmField
    val defaultDarkScrim: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun enable(activity: Activity, style: SystemBarStyle) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = style.scrim
        window.navigationBarColor = style.scrim
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !style.isDark
            isAppearanceLightNavigationBars = !style.isDark
        }
    }
}
