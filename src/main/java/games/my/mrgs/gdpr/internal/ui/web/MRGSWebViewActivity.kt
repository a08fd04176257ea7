/*
 * Opens a given URL in a WebView inside an activity with a toolbar, started through start() with
 * "url" and "title" extras. onCreate finishes at once when the URL is missing or empty. Otherwise
 * it sets up the toolbar and WebView, shows the loader and loads the page. The inner WebClient
 * hides the loader 250 ms after a page finishes, and back or up steps through the WebView history
 * before closing.
 */
package games.my.mrgs.gdpr.internal.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show
import games.my.mrgs.internal.utils.EdgeToEdge
import games.my.mrgs.internal.utils.SystemBarStyle

class MRGSWebViewActivity : AppCompatActivity(R.layout.mrgs_activity_gdpr_web_view) {

    private lateinit var webView: WebView
    private lateinit var loaderView: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, so it applies before the layout is set.
        EdgeToEdge.enable(this, SystemBarStyle.dark(EdgeToEdge.defaultDarkScrim))
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url")
        // The return comes before webView and loaderView are assigned.
        if (url.isNullOrEmpty()) {
            Log.d("MRGSWebViewActivity", "url cannot be null or empty")
            finish()
            return
        }

        // A missing title becomes an empty string.
        val title = intent.getStringExtra("title") ?: ""
        setUpToolbar(title)

        // Throws NullPointerException if the layout lacks either id.
        loaderView = findViewById<ProgressBar>(R.id.loader_view)!!
        webView = findViewById<WebView>(R.id.web_view)!!
        setUpWebView(webView)
        // The loader is shown only here and is hidden by WebClient after the page loads.
        loaderView.show()
        webView.loadUrl(url)
    }

    private fun setUpToolbar(title: String) {
        setTitle(title)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    private fun setUpWebView(webView: WebView) {
        webView.webViewClient = WebClient()
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setMinimumFontSize(1)
            setMinimumLogicalFontSize(1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
    }

    /**
     * The up arrow behaves the same as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // For example, after following two links, two back presses return to the first page and a
        // third closes the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun hideLoader() {
        // A failure while hiding is logged rather than thrown out of the delayed callback.
        try {
            loaderView.hide()
        } catch (e: Exception) {
            Log.e("MRGSWebViewActivity", "Hide loader failed: ${e.message}", e)
        }
    }

    companion object {

        fun start(context: Context, title: String?, url: String) {
            val intent = Intent(context, MRGSWebViewActivity::class.java)
                .apply {
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("title", title)
                    putExtra("url", url)
                }
            context.startActivity(intent)
        }

    }

    private inner class WebClient : WebViewClient() {

        val handler = Handler(Looper.getMainLooper())

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // This fires for every page load, including back navigation, so later calls find the
            // loader already hidden.
            handler.postDelayed({ hideLoader() }, 250)
        }

        /**
         * Inside this method the parameter named handler shadows the field of the same name.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.e("MRGSWebViewActivity", "MRGSGDPRWebViewClient#onReceivedSslError: $error")
        }

    }
}
