/*
 * Exposes a plugin object to a WebView's JavaScript under its class name and pushes events into
 * the page through the wrapper object's onEvent function. attach must run first, because it sets
 * the WebView and view model and launches PageReadyJob. Events dispatched before onPageReady are
 * queued, then sent in their original order.
 */
package com.braviria.internal

import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal abstract class WebViewBridge(className: String, val wrapperName: String) :
    ClientPlugin(className) {
    private lateinit var webView: WebView

    lateinit var viewModel: AdViewModel

    private var ready = false
    private val pendingEvents = ArrayList<JsonEvent>()

    open fun attach(webView: WebView, webViewClient: AptWebViewClient, viewModel: AdViewModel) {
        this.webView = webView
        webView.addJavascriptInterface(this, className)
        this.viewModel = viewModel
        viewModel.viewModelScope.launch(block = PageReadyJob(webViewClient, this@WebViewBridge))
    }

    fun onPageReady() {
        // The queue is copied and cleared under the lock, and the copy is sent outside it, so the
        // lock is not held during loadUrl.
        val pending = synchronized(pendingEvents) {
            ready = true
            pendingEvents.toList().also { pendingEvents.clear() }
        }
        pending.forEach(::dispatchEvent)
    }

    fun dispatchEvent(event: JsonEvent) {
        if (ready) {
            val name = event.name
            val data = event.json
                .apply {
                    put("event", name)
                    put("object", wrapperName)
                }
                .toString()
            webView.loadUrl("javascript:$wrapperName.onEvent('$name', $data)")
        } else {
            synchronized(pendingEvents) {
                pendingEvents.add(event)
            }
        }
    }
}
