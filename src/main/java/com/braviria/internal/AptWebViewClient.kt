package com.braviria.internal

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tells when the ad page has loaded, and hands the links it opens to the screen instead of loading them.
 */
internal class AptWebViewClient : WebViewClient() {
    val pageLoaded = MutableStateFlow(false)
    val openedUris = MutableSharedFlow<Uri>(extraBufferCapacity = 8)

    override fun onPageFinished(view: WebView, url: String?) {
        pageLoaded.value = true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        openedUris.tryEmit(request.url)
        return true
    }
}
