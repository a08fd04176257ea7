package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.view.View

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    visibility = View.GONE
}

/**
 * Hides the system bars over the dialog's window; a swipe shows them for a while.
 */
@Suppress("DEPRECATION")
internal fun applyFullScreenMode(fragment: DialogFragment) {
    val window = fragment.dialog?.window ?: return
    WindowCompat.getInsetsController(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
