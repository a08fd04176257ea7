/*
 * Bridge object exposed to WebView JavaScript for reporting ad events. Attaching it starts a
 * pipeline job on the view model scope, and each triggerEvent call from JavaScript builds an
 * AptEvent and launches a separate dispatch job on the same scope.
 */
package com.braviria.internal

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.viewModelScope

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

internal class AptEventBridge : WebViewBridge("APTEventAndroid", "AptEvent") {

    override fun attach(webView: WebView, webViewClient: AptWebViewClient, viewModel: AdViewModel) {
        super.attach(webView, webViewClient, viewModel)

        // Must run after super.attach, which sets the viewModel this bridge uses; the pipeline
        // receives isNativeError together with the bridge itself.
        viewModel.viewModelScope.launch(
            block = EventPipelineJob(viewModel, ::isNativeError, this@AptEventBridge)
        )
    }

    @JavascriptInterface
    fun triggerEvent(
        name: String,
        params: String?,
        tsMs: Long,
        eventId: String?
    ) {
        // Fills gaps in the page's input: a null eventId becomes a random UUID and a tsMs of zero
        // or below becomes the current time. A params string that is not valid JSON makes the
        // JSONObject constructor throw.
        val braviriaEvent = AptEvent(
            name = name,
            eventId = eventId ?: UUID.randomUUID().toString(),
            tsMs = if (tsMs <= 0) System.currentTimeMillis() else tsMs,
            params = params?.let { JSONObject(it) }?.toMap()
        )

        viewModel.viewModelScope.launch(block = EventDispatchJob(viewModel, braviriaEvent))
    }

    companion object {

        /**
         * Matches only native-source error events whose level is ERROR.
         */
        private fun isNativeError(event: Event): Boolean {
            return event is NativeErrorEvent &&
                    event.source == EventSource.NATIVE &&
                    event.level == ErrorLevel.ERROR
        }
    }
}
