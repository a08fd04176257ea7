package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Waits for the page to load, then lets the bridge deliver its held events.
 */
internal class PageReadyJob(
    private val webViewClient: AptWebViewClient,
    private val bridge: WebViewBridge
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        webViewClient.pageLoaded.first { it }
        bridge.onPageReady()
    }
}
