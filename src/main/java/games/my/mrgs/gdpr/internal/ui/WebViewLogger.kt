package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Writes the page's console messages to the log under the given tag.
 */
internal class WebViewLogger(private val tag: String) : WebChromeClient() {

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d(tag, "${message.sourceId()}:${message.lineNumber()} ${message.message()}")
        return true
    }
}
