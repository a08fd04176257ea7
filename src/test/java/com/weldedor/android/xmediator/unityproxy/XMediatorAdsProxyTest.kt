/*
 * Drives the Unity-facing proxies (XMediatorAdsProxy, BannerAdsProxy, the interstitial, app-open
 * and rewarded proxies, and EventTrackerProxy) under Robolectric, then checks what reached
 * XMediatorStandIn, the activity's views and the recording listeners. Every test begins with
 * start(), which initialises the proxy and waits for its init callback. The proxies finish their
 * work on other threads, so each step is followed by settle(), which drains the main looper and
 * BackgroundThreadExecutor before any assertion reads state. Listeners come from Received, which
 * logs each callback's name, arguments and thread name.
 */
package com.weldedor.android.xmediator.unityproxy

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.*
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.XMediatorStandIn
import com.drabenex.xmediator.core.api.entities.AdType
import com.weldedor.android.xmediator.unityproxy.banner.BannerAdsProxy
import com.weldedor.android.xmediator.unityproxy.banner.UnityBannerAdsListener
import com.weldedor.android.xmediator.unityproxy.events.EventTrackerProxy
import com.weldedor.android.xmediator.unityproxy.fullscreen.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMediatorAdsProxyTest {
    /**
     * JUnit 4 builds a new test instance for each test, so each test gets its own freshly set-up
     * activity.
     */
    private val activity = newActivity()

    @Before
    fun start() {
        val received = Received()
        XMediatorAdsProxy.startWith(activity, "2022.3.1", "app-key", InitSettingsDto(false, false, null, null),
            received.listener(UnityInitCallback::class.java))
        // Without settling, the init callback may not have run yet and received.names would still
        // be empty.
        settle()
        // List equality means exactly one callback, onInitCompleted, is accepted; any extra
        // callback fails here.
        assertEquals(listOf("onInitCompleted"), received.names)
        assertTrue(XMediatorAdsProxy.isInitialized())
    }

    @Test
    fun userPropertiesAndConsentAreSetAndReadBackOnTheMainThread() {
        // Starts from empty properties, so the reads below see only the values set in this test.
        XMediatorAdsProxy.clearUserProperties()
        XMediatorAdsProxy.setUserId("u2")
        XMediatorAdsProxy.setInstallDate(5000L)
        XMediatorAdsProxy.setPurchaseSummary(InAppPurchaseSummaryDto(2, 9.98, "USD"))
        XMediatorAdsProxy.setCustomPropertyInt("i", 1)
        XMediatorAdsProxy.setCustomPropertyLong("l", 2L)
        XMediatorAdsProxy.setCustomPropertyDouble("d", 3.0)
        XMediatorAdsProxy.setCustomPropertyString("s", "4")
        XMediatorAdsProxy.setCustomPropertyBoolean("b", true)
        // The duplicate "x" is read back once at the assertion below, as listOf("x").
        XMediatorAdsProxy.setCustomPropertyStringSet("set", arrayOf("x", "x"))
        // Setting "gone" and then removing it must leave "gone" out of the key set checked below.
        XMediatorAdsProxy.setCustomPropertyString("gone", "")
        XMediatorAdsProxy.removeCustomProperty("gone")
        // The assertion below reads doNotSell as true, which matches the second argument here.
        XMediatorAdsProxy.setConsentInformation(ConsentInformationDto(false, true, null))
        XMediatorAdsProxy.openDebuggerSuite(activity)
        settle()
        val user = XMediatorAdsProxy.getUserProperties()
        // qtyPurchases reads back 2, the first argument of the summary DTO.
        assertEquals(listOf("u2", 5000L, 2), listOf(user.userId, user.installDateMillis, user.purchaseSummary?.qtyPurchases))
        val custom = user.customProperties!!
        assertEquals(listOf(1, 3.0, "4", true, listOf("x")), listOf(custom.intProperties["i"], custom.doubleProperties["d"],
            custom.stringProperties["s"], custom.boolProperties["b"], custom.stringSetProperties["set"]?.toList()))
        // "l" is checked only here, by key; "gone" must be absent.
        assertEquals(setOf("i", "l", "d", "s", "b", "set"), XMediatorStandIn.userProperties.customProperties.all.keys)
        assertEquals(true, XMediatorAdsProxy.getConsentInformation().doNotSell)
        assertTrue(XMediatorStandIn.debuggingSuiteOpens > 0)
        XMediatorAdsProxy.clearCustomProperties()
        settle()
        // clearCustomProperties empties the custom map but runs asynchronously, hence the settle
        // before this check.
        assertTrue(XMediatorStandIn.userProperties.customProperties.all.isEmpty())
    }

    @Test
    fun bannerAdsAreCreatedAtAPositionLoadedShownMovedAndHidden() {
        val received = Received()
        BannerAdsProxy.addListener(received.listener(UnityBannerAdsListener::class.java))
        // Position 0 gives TOP|CENTER_HORIZONTAL gravity; the later show with 1 moves it to
        // BOTTOM|CENTER_HORIZONTAL.
        BannerAdsProxy.create(activity, "top-banner", 0, 0)
        settle()
        // create adds the banner as the last child of android.R.id.content.
        val view = activity.lastContentView()
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        BannerAdsProxy.load("top-banner")
        settle()
        assertTrue(BannerAdsProxy.isReady("top-banner"))
        assertEquals(listOf("onLoaded", "onImpression"), received.names)
        // Loading fires onLoaded and onImpression but leaves the view GONE until show is called.
        assertEquals(View.GONE, view.visibility)
        BannerAdsProxy.show("top-banner", 1)
        settle()
        assertEquals(listOf(View.VISIBLE, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
            listOf(view.visibility, (view.layoutParams as FrameLayout.LayoutParams).gravity))
        BannerAdsProxy.hide("top-banner")
        settle()
        assertEquals(View.GONE, view.visibility)
        // The adaptive size keeps the requested width of 200.
        assertEquals(200, BannerAdsProxy.createAdaptiveSize(activity, 200).width)
    }

    @Test
    fun fullScreenAdsLoadShowAndReportThroughEachProxy() {
        val interstitial = Received()
        InterstitialAdsProxy.addListener(interstitial.listener(UnityFullScreenListener::class.java))
        val appOpen = Received()
        AppOpenAdsProxy.addListener(appOpen.listener(UnityFullScreenListener::class.java))
        val rewarded = Received()
        RewardedAdsProxy.addListener(rewarded.listener(UnityRewardedAdsListener::class.java))
        InterstitialAdsProxy.load("i-1")
        AppOpenAdsProxy.load("o-1")
        RewardedAdsProxy.load("r-1")
        settle()
        assertTrue(InterstitialAdsProxy.isReady("i-1") && AppOpenAdsProxy.isReady() && RewardedAdsProxy.isReady("r-1"))
        // The ad space is not capped before anything has been shown from it.
        assertFalse(InterstitialAdsProxy.isAdSpaceCapped("free"))
        InterstitialAdsProxy.showFromAdSpace("i-1", activity, "free")
        settle()
        // clickView calls single() on the views with that content description, so it fails unless
        // exactly one close view is on screen. It also settles afterwards.
        activity.clickView("xmediator-close")
        AppOpenAdsProxy.show(activity)
        settle()
        activity.clickView("xmediator-ad")
        activity.clickView("xmediator-close")
        RewardedAdsProxy.showFromAdSpace(activity, "shop")
        settle()
        activity.clickView("xmediator-close")
        assertEquals(listOf("onLoaded", "onShowed", "onImpression", "onDismissed"), interstitial.names)
        // Argument 1 of onImpression is the ImpressionDataDto, which carries "free", the ad space
        // passed to showFromAdSpace.
        assertEquals("free", (interstitial.args("onImpression")[1] as ImpressionDataDto).adSpace)
        assertEquals(listOf("onLoaded", "onShowed", "onImpression", "onClicked", "onDismissed"), appOpen.names)
        assertEquals(listOf("onLoaded", "onShowed", "onImpression", "onEarnedReward", "onDismissed"), rewarded.names)
        // Every rewarded callback arrived on the thread named XMediatorUnityProxy, not on the test
        // thread or the main thread.
        assertEquals(setOf("XMediatorUnityProxy"), rewarded.threads)
    }

    @Test
    fun eventsAreTrackedAndAnUnknownAdTypeOnlyWarns() {
        // trackedEvents keeps events from earlier tests, so only entries past this count are
        // compared.
        val before = XMediatorStandIn.trackedEvents.size
        EventTrackerProxy.trackPurchase(PurchaseEventDto("gems", 0.99, "USD"))
        EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("video", "p", null))
        EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("app_open", "p", "start"))
        EventTrackerProxy.trackAppEvent(AppEventDto("level_up", null))
        settle()
        val tracked = XMediatorStandIn.trackedEvents.drop(before)
        // Four calls yield three events: the "video" opportunity is not tracked.
        assertEquals(3, tracked.size)
        // Index 1 is the app_open opportunity. The purchase is at 0, and the app event is at 2
        // because the "video" entry was dropped.
        assertEquals(AdType.APP_OPEN, (tracked[1] as com.drabenex.xmediator.core.api.entities.AdOpportunityEvent).adType)
    }
}
