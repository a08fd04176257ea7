/*
 * Robolectric tests of the full-screen ad activity that hosts a WebViewFragment. showIntent builds
 * the launch intent: its nested bundles carry the fragment class, optional activity settings, the
 * HTML markup and a ResultReceiver that records each result code and bundle in results. The tests
 * cover four things: hosting the markup and applying system UI flags, finishing when the SDK isn't
 * initialized or create fails, the JavaScript bridge in both directions, and holding native events
 * until the page has finished. idle drains the main looper so that posted work, receiver callbacks
 * and event delivery all run before each assertion.
 */
package com.braviria.internal

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ads.ui.BraviriaActivity
import com.braviria.internal.mediation.MediationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = ArrayList<Pair<Int, Bundle?>>()
    /**
     * The receiver posts to the main looper, so a result reaches results only after idle().
     */
    private val callback = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            results += resultCode to resultData
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun showIntent(settings: ActivitySettings? = null) = Intent(app, BraviriaActivity::class.java).putExtra(
        "extras",
        Bundle().apply {
            putString("fragment", WebViewFragment::class.java.name)
            putParcelable("activity_settings", settings)
            putBundle("data", Bundle().apply {
                putString("markup", "<html><body>ad</body></html>")
                putParcelable("callback", callback)
            })
        }
    )

    /**
     * Builds the exact javascript: URL the page should receive for a native event, so assertions
     * compare whole strings.
     */
    private fun js(name: String, data: String) = "javascript:AptEvent.onEvent('$name', $data)"

    @Test
    fun adScreenHostsTheAdAndAppliesItsSettings() {
        // Initializing through the adapter marks the SDK initialized. The second test shows that
        // without this the activity finishes at once.
        MediationAdapter.newAdapter().initialize(app, "v01p01X42")
        val flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        val controller = Robolectric.buildActivity(BraviriaActivity::class.java, showIntent(ActivitySettings(flags))).setup()
        val activity = controller.get()
        // The window gains focus before the flags are checked, so the assertion sees the flags as
        // they stand after focus.
        controller.windowFocusChanged(true)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as WebViewFragment
        val webView = fragment.requireView() as WebView
        assertEquals("<html><body>ad</body></html>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertEquals(flags, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun adScreenFinishesWithoutSdkAndReportsAFailedCreate() {
        // Clears the singleton's flag so the activity finds the SDK not initialized.
        Braviria.getInstance().isInitialized = false
        assertTrue(Robolectric.buildActivity(BraviriaActivity::class.java, showIntent()).setup().get().isFinishing)

        // Saved state that the fragment manager can't read makes super.onCreate throw
        val fragments = Bundle().apply { putParcelable("android:support:fragments", Bundle()) }
        val saved = Bundle().apply {
            putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", Bundle().apply { putBundle("android:support:fragments", fragments) })
        }
        // Only create is driven, with the unreadable saved state. idle then lets the failure
        // report reach the receiver as the single result.
        val controller = Robolectric.buildActivity(BraviriaActivity::class.java, showIntent()).create(saved)
        idle()
        assertTrue(controller.get().isFinishing)
        val (code, data) = results.single()
        assertEquals(3, code)
        assertTrue(data!!.getSerializable("error") is ActivityCreateException)
    }

    @Test
    fun javaScriptReachesTheAdAndNativeEventsReachThePage() {
        MediationAdapter.newAdapter().initialize(app, "v01p01X42")
        val activity = Robolectric.buildActivity(BraviriaActivity::class.java, showIntent()).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as WebViewFragment
        val webView = fragment.requireView() as WebView
        // The bridge is registered on the web view as APTEventAndroid. The test calls it directly,
        // the way the page's script would.
        val bridge = shadowOf(webView).getJavascriptInterface("APTEventAndroid") as AptEventBridge

        // The JSON text is parsed into params: the number becomes 1 and the array becomes
        // listOf("a").
        bridge.triggerEvent("click", """{"x":1,"tags":["a"]}""", 0, null)
        idle()
        // Each time this test reads it, the replay cache holds just the latest event, so single()
        // sees the event that was emitted last.
        val event = fragment.viewModel.events.replayCache.single() as AptEvent
        assertEquals("click" to mapOf("x" to 1, "tags" to listOf("a")), event.name to event.params)
        assertTrue(event.tsMs > 0 && event.eventId.isNotEmpty())

        fragment.viewModel.emitEvent(BackgroundColorChangeEvent(BackgroundColor(Color.RED)))
        idle()
        // Before onPageFinished the web view still holds only the markup, because the colour event
        // hasn't been delivered yet.
        assertEquals("<html><body>ad</body></html>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        // Finishing the page releases the held event, which arrives as a javascript: URL with the
        // colour as an ARGB hex string.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        idle()
        assertEquals(
            js("backgroundColorChange", """{"color":"#ffff0000","event":"backgroundColorChange","object":"AptEvent"}"""),
            shadowOf(webView).lastLoadedUrl
        )

        val link = Uri.parse("https://example.com/ad")
        val click = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true keeps the web view from navigating. The link is opened as a new activity
        // instead and reported as a UriOpenedEvent.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, click))
        idle()
        assertEquals(link, shadowOf(app).nextStartedActivity.data)
        assertEquals(link, (fragment.viewModel.events.replayCache.single() as UriOpenedEvent).uri)

        // checkActivities(true) makes starting an activity that nothing resolves throw. openUrl
        // then takes its error path, and the page gets an error event with code 20011.
        shadowOf(app).checkActivities(true)
        fragment.viewModel.openUrl("https://example.com/ad", byExternal = false)
        idle()
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:AptEvent.onEvent('error', {\"code\":20011,"))

    }

    @Test
    fun pageGetsNativeEventsInOrderOnceReady() {
        val urls = ArrayList<String>()
        // A web view that records URLs instead of loading them, so the test sees every event the
        // bridge sends.
        val webView = object : WebView(app) {
            override fun loadUrl(url: String) {
                urls += url
            }
        }
        val client = AptWebViewClient()
        val viewModel = WebAdViewModel(app, BidId("b"), app.cacheDir, AdUseCase())
        // The bridge is wired to this client and view model with no activity or fragment.
        AptEventBridge().attach(webView, client, viewModel)
        idle()

        viewModel.emitEvent(VolumeChangeEvent(VolumeEvent(10, 20)))
        idle()
        viewModel.emitEvent(NativeErrorEvent(SystemVolumeException(Exception()), ErrorLevel.WARNING))
        idle()
        viewModel.emitEvent(NativeErrorEvent(OpenUrlException("Couldn't open", Exception()), ErrorLevel.ERROR))
        idle()
        viewModel.emitEvent(AptEvent("click", "1", 1, null))
        idle()
        // Nothing is sent while the page hasn't finished; the events are held.
        assertTrue(urls.isEmpty())

        client.onPageFinished(webView, null)
        idle()
        viewModel.emitEvent(BackgroundColorChangeEvent(BackgroundColor(Color.TRANSPARENT)))
        idle()
        // Only three of the five events reach the page: the WARNING-level error and the AptEvent
        // are not forwarded. The rest keep their emit order, and the event emitted after the page
        // finished comes last.
        assertEquals(
            listOf(
                js("volumeChange", """{"oldVolume":10,"newVolume":20,"event":"volumeChange","object":"AptEvent"}"""),
                js("error", """{"code":20011,"message":"Couldn't open","level":"ERROR","event":"error","object":"AptEvent"}"""),
                js("backgroundColorChange", """{"color":"#00000000","event":"backgroundColorChange","object":"AptEvent"}"""),
            ),
            urls
        )
    }
}
