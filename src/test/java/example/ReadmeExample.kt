package example

import android.app.Activity
import android.app.DialogFragment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: the game's part (the calls a game and Unity make), run under Robolectric by
 * `mvn test -Dtest=ReadmeExample`, against the MRGS server stand-in and the ad-mediation stand-in in stubs/.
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

    @Test
    fun game() {
        val server = MRGSServerStandIn.start().useAsMRGSHost() // the MRGS host setting points at the stand-in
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
}
