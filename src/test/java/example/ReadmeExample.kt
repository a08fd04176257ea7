package example

import android.app.Activity
import android.app.DialogFragment
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.braviria.internal.AptEvent
import com.braviria.internal.AptEventBridge
import com.braviria.internal.WebViewFragment
import com.braviria.internal.ads.ui.BraviriaActivity
import com.braviria.internal.mediation.MediationAdapter
import com.drabenex.android.xmediator.unityproxy.banner.BannerProxy
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSServerData
import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.server.MRGSServerStandIn
import java.lang.reflect.Proxy
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's examples, run under Robolectric by `mvn test -Dtest=ReadmeExample`: the game's part (the calls a
 * game and Unity make) against the MRGS server stand-in and the ad-mediation stand-in in stubs/, and the ads SDK's
 * part that a mediation network's adapter plays.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    private val said = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun say(line: String) {
        println("example: $line")
        said += line
    }

    /** A listener that prints each callback, as Unity's AndroidJavaProxy objects receive them. */
    private fun <T> printing(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        say("${type.simpleName}.${method.name}(${args?.joinToString() ?: ""})")
        null
    })

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what, condition())
    }

    /** Android creates the manifest's providers as the app starts; Robolectric leaves that to the host. */
    @Before
    fun appStarts() {
        val app = RuntimeEnvironment.getApplication()
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }

    @Test
    fun game() {
        val server = MRGSServerStandIn.start().useAsMRGSHost() // the MRGS host setting points at the stand-in
        val app = RuntimeEnvironment.getApplication()
        say("MRGS init provider set the application context: ${MRGService.getAppContext() === app}")
        assertTrue("the init provider's application context", MRGService.getAppContext() === app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // 1. MRGS starts from assets/MRGService.xml
        MRGService.service(activity, "eu-game", "game-secret", object : MRGSServerData.MRGSServerDataDelegate {
            override fun loadServerDataDidFinished(serverData: MRGSMap) = say("MRGS server data: $serverData")
            override fun loadPromoBannersDidFinished(promoBanners: MRGSMap) = say("MRGS promo banners: $promoBanners")
        })

        // 2. The GDPR agreement opens; the player taps Accept on its page
        val gdpr = MRGSGDPR.getInstance()
        gdpr.setup(activity, "eu-game", "game-secret")
        gdpr.showAgreement(activity) { result, error -> say("GDPR: ${result?.reason} ${error ?: ""}") }
        waitFor("the agreement screen") { activity.fragmentManager.findFragmentByTag("MRGSGDPR")?.view != null }
        val page = ((activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment).view as ViewGroup).getChildAt(0) as WebView
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mrgsgdpr://accept?advertising=true")
        waitFor("the GDPR callback") { said.any { it.startsWith("GDPR:") } }

        // 3. Ad mediation through the Unity proxy, then a banner
        XMediatorSdkProxy.initialize(activity, "2022.3.1", "game-app-key", InitSettingsDto(true, false, null, null),
            printing(UnityInitCallback::class.java), printing(UnityMediationCallback::class.java))
        waitFor("the mediation start") { said.any { it.startsWith("UnityInitCallback.") } }
        val banner = BannerProxy.create(activity, "banner-placement", 0, 0, true, false, printing(UnityBannerListener::class.java))
        BannerProxy.load(banner, null)
        waitFor("the banner's load result") { said.any { it.startsWith("UnityBannerListener.onLoaded") } }
        waitFor("the MRGS server data") { said.any { it.startsWith("MRGS server data") } }
        server.stop()
    }

    /** The ads SDK's part that a mediation network's adapter plays: start, the ad screen on a page, what comes back. */
    @Test
    fun adsSdk() {
        val app = RuntimeEnvironment.getApplication()
        // 1. The adapter starts the SDK with the network's app key
        val adapter = MediationAdapter.newAdapter()
        adapter.initialize(app, "v01p01X42")
        say("Braviria ${adapter.version} initialized: ${adapter.isInitialized}")

        // 2. The ad screen on the example's own page, which reports that it was shown and links to an offer
        val page = """<html><body><a href="https://example.com/offer">Offer</a>
            <script>APTEventAndroid.triggerEvent('shown', '{"slot":"lobby"}', 0, null)</script></body></html>"""
        val extras = Bundle().apply {
            putString("fragment", WebViewFragment::class.java.name)
            putBundle("data", Bundle().apply { putString("markup", page) })
        }
        val screen = Robolectric.buildActivity(BraviriaActivity::class.java, Intent(app, BraviriaActivity::class.java).putExtra("extras", extras)).setup().get()
        val fragment = screen.supportFragmentManager.findFragmentById(com.braviria.R.id.content_frame) as WebViewFragment
        fragment.lifecycleScope.launch {
            fragment.viewModel.events.collect { say("view model event: ${(it as? AptEvent)?.let { e -> "${e.name} ${e.params}" } ?: it.javaClass.simpleName}") }
        }

        // 3. What the page does (Robolectric's WebView runs no JavaScript): its script's call on the bridge, a tap on its link
        val webView = fragment.requireView() as WebView
        (shadowOf(webView).getJavascriptInterface("APTEventAndroid") as AptEventBridge).triggerEvent("shown", """{"slot":"lobby"}""", 0, null)
        waitFor("the page's event") { said.any { it.startsWith("view model event: shown") } }
        val offer = Uri.parse("https://example.com/offer")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = offer
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        waitFor("the opened link") { said.any { it == "view model event: UriOpenedEvent" } }
        say("link opened: ${shadowOf(app).nextStartedActivity.data}")
    }
}
