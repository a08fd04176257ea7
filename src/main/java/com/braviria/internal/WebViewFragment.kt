/*
 * Builds the ad screen's WebView, joins it to its view model and loads the markup. The view model
 * is created lazily through a factory. Intercepted links flow from the client through the view
 * model to UriEventCollector while the view exists.
 */
package com.braviria.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The ad screen's content: a WebView showing the ad markup from the arguments ("markup"), joined to
 * its view model through AptEventBridge.
 */
internal class WebViewFragment : Fragment() {
    /**
     * The first access needs the fragment's arguments and activity, so it must happen after
     * attach. The first such access is in onCreateView.
     */
    val viewModel: WebAdViewModel by lazy {
        val factory = viewModelFactory {
            initializer {
                WebAdViewModel(
                    requireActivity().application,
                    BidId(requireArguments().getString("bid_id").orEmpty()),
                    requireContext().cacheDir,
                    AdUseCase()
                )
            }
        }
        ViewModelProvider(this, factory)[WebAdViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val client = AptWebViewClient()
        val webView = WebView(requireContext()).apply {
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            webViewClient = client
            setBackgroundColor(viewModel.backgroundColor)
        }
        // The bridge is attached before the markup is loaded.
        AptEventBridge().attach(webView, client, viewModel)
        // The collection runs in the view's lifecycle scope, so it stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Each link the client intercepted is opened through the view model as external, then
            // passed on to UriEventCollector.
            client.openedUris
                .onEach { viewModel.openUrl(it.toString(), byExternal = true) }
                .collect(UriEventCollector(viewModel))
        }
        // Missing "markup" loads an empty page; the base URL is null.
        webView.loadDataWithBaseURL(null, requireArguments().getString("markup").orEmpty(), "text/html", "utf-8", null)
        return webView
    }
}
