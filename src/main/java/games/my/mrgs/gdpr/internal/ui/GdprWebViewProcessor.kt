/*
 * Serves as the agreement page's WebViewClient and turns its navigation into OnProcessorListener
 * calls. Both shouldOverrideUrlLoading overloads share process, and onPageFinished reports each
 * finished load.
 */
package games.my.mrgs.gdpr.internal.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reads the agreement page's navigation: "mrgsgdpr://accept?advertising=true|false" accepts, http(s) links are
 * handed to the listener, and a finished page is reported.
 */
internal class GdprWebViewProcessor(private val listener: OnProcessorListener) : WebViewClient() {

    interface OnProcessorListener {
        fun onPageLoaded()

        fun onAgreementAccepted(withAdvertising: Boolean)

        fun onLinkClicked(url: String)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = process(request.url)

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = process(Uri.parse(url))

    /**
     * Returning true keeps the WebView from loading the URL itself. Every mrgsgdpr URL is
     * swallowed, but only host "accept" reaches the listener. Only the exact value "true" grants
     * advertising, so "advertising=yes" accepts without it. Any other scheme returns false and
     * loads inside the page.
     */
    private fun process(uri: Uri): Boolean = when (uri.scheme) {
        "mrgsgdpr" -> {
            if (uri.host == "accept") listener.onAgreementAccepted(uri.getQueryParameter("advertising") == "true")
            true
        }
        "http", "https" -> {
            listener.onLinkClicked(uri.toString())
            true
        }
        else -> false
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        listener.onPageLoaded()
    }
}
