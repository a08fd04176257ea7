/*
 * Robolectric tests of the Unity-facing proxies over the mediation SDK: initialization, custom
 * property conversion, interstitial, rewarded, app-open and banner ads, and the privacy form. Each
 * proxy reports through listener interfaces built by Received, which the tests read for callback
 * names in order, their arguments and the threads they ran on. Proxy calls post their work, so
 * settle runs before assertions on its effects. XMediatorStandIn holds the SDK state the tests
 * read and adjust, such as no-fill placements and ad-space caps. Every test starts after a
 * successful initialize with "app-key".
 */
package com.drabenex.android.xmediator.unityproxy

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.appopen.AppOpenProxy
import com.drabenex.android.xmediator.unityproxy.appopen.UnityAppOpenListener
import com.drabenex.android.xmediator.unityproxy.banner.*
import com.drabenex.android.xmediator.unityproxy.cmp.CMPProviderProxy
import com.drabenex.android.xmediator.unityproxy.cmp.UnityShowPrivacyFormCallback
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.initialize.*
import com.drabenex.android.xmediator.unityproxy.interstitial.InterstitialProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.android.xmediator.unityproxy.rewarded.RewardedProxy
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import com.drabenex.xmediator.core.api.XMediatorStandIn
import com.drabenex.xmediator.core.api.entities.CustomProperties
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityProxyTest {
    private val activity = newActivity()
    /**
     * One property of each supported type. The string array holds a duplicate "a", which collapses
     * once it becomes a set.
     */
    private val props = CustomPropertiesDto(mapOf("level" to 3), mapOf("f" to 1.5f), mapOf("d" to 2.5), mapOf("s" to "x"),
        mapOf("vip" to true), mapOf("tags" to arrayOf("a", "a", "b")))

    /**
     * Each call gets a fresh Received, so callbacks from different initializations don't mix.
     */
    private fun initialize(appKey: String): Received = Received().also {
        XMediatorSdkProxy.initialize(activity, "2022.3.1", appKey,
            InitSettingsDto(false, true, UserPropertiesDto("u1", 1000L, null, props), ConsentInformationDto(true, null, false)),
            it.listener(UnityInitCallback::class.java), it.listener(UnityMediationCallback::class.java))
        settle()
    }

    @Before
    fun start() {
        initialize("app-key")
    }

    @Test
    fun initializeReportsInitThenMediationOnTheBackgroundThread() {
        // Initializing again inside a test is allowed and reports both callbacks again, init
        // first.
        val received = initialize("app-key")
        assertEquals(listOf("onInitCompleted", "onMediationInitCompleted"), received.names)
        // All callbacks ran on the single thread named XMediatorUnityProxy, not on the test
        // thread.
        assertEquals(setOf("XMediatorUnityProxy"), received.threads)
        assertTrue((received.args("onInitCompleted")[0] as InitResultDto).success)
        assertEquals("u1", XMediatorStandIn.userProperties.userId)
        assertEquals(true, XMediatorStandIn.consentInformation.hasUserConsent)
        // A blank key is reported as a failed init with error text, not thrown.
        assertEquals("The app key is empty", (initialize(" ").args("onInitCompleted")[0] as InitResultDto).error)
    }

    @Test
    fun customPropertiesKeepEveryTypeAndDropOthers() {
        // Converting to the SDK's CustomProperties keeps each value's type. The string array
        // becomes a set, dropping the duplicate.
        val all = props.toCustomProperties().all
        assertEquals(listOf(3, 1.5f, 2.5, "x", true, setOf("a", "b")), listOf("level", "f", "d", "s", "vip", "tags").map { all[it] })
        // Going back, the Long value has no typed map, so intProperties holds only level.
        val back = CustomPropertiesDto.from(CustomProperties(all + ("big" to 5L)))
        assertEquals(mapOf("level" to 3), back.intProperties)
        assertEquals(listOf("a", "b"), back.stringSetProperties["tags"]!!.toList())
    }

    @Test
    fun interstitialLoadsShowsAndReportsEachCallbackInOrder() {
        val received = Received()
        // create returns an id at once and posts the real creation, so until that runs isReady and
        // isAdSpaceCapped both answer false.
        val id = InterstitialProxy.create(activity, "inter-1", false, false, received.listener(UnityInterstitialListener::class.java))
        // asked before the posted create has run
        assertFalse(InterstitialProxy.isReady(id) || InterstitialProxy.isAdSpaceCapped(id, "menu"))
        settle()
        // Custom properties passed to load come back as the second argument of onLoaded.
        InterstitialProxy.load(id, props)
        settle()
        assertTrue(InterstitialProxy.isReady(id))
        val loaded = received.args("onLoaded")
        assertEquals("StandInNetwork", (loaded[0] as LoadResultDto).instances.single().adNetwork)
        assertEquals(3, (loaded[1] as Map<*, *>)["level"])
        InterstitialProxy.show(id, activity, "menu")
        settle()
        // Clicking the ad view and then its close view produces onClicked and then onDismissed.
        activity.clickView("xmediator-ad")
        activity.clickView("xmediator-close")
        assertEquals(listOf("onPrebiddingFinished", "onLoaded", "onShowed", "onImpression", "onClicked", "onDismissed"), received.names)
        val impression = received.args("onImpression")[0] as ImpressionDataDto
        assertEquals(listOf("inter-1", "menu", 0.001), listOf(impression.placementId, impression.adSpace, impression.revenue))
        // A second show after dismissal fails with NotRequested, so a shown interstitial has to be
        // loaded again before it can show.
        InterstitialProxy.show(id, activity)
        settle()
        assertEquals("NotRequested", (received.args("onFailedToShow")[0] as ShowErrorDto).type)
        // destroy takes effect without settle: isReady is false right after it.
        InterstitialProxy.destroy(id)
        assertFalse(InterstitialProxy.isReady(id))
    }

    @Test
    fun rewardedEarnsTheRewardBeforeItIsDismissedAndNoFillFailsToLoad() {
        // Marking the placement as no-fill makes its load fail with NoFill and a single
        // unsuccessful instance.
        XMediatorStandIn.noFillPlacements += "empty"
        val empty = Received()
        // load follows create without settle, yet the failure still arrives after the later
        // settle.
        RewardedProxy.load(RewardedProxy.create(activity, "empty", false, false, empty.listener(UnityRewardedListener::class.java)), null)
        val received = Received()
        val id = RewardedProxy.create(activity, "reward-1", false, false, received.listener(UnityRewardedListener::class.java))
        assertFalse(RewardedProxy.isReady(id) || RewardedProxy.isAdSpaceCapped(id, "menu"))
        RewardedProxy.load(id, null)
        settle()
        assertEquals("NoFill", (empty.args("onFailedToLoad")[0] as ErrorDto).type)
        assertFalse((empty.args("onFailedToLoad")[1] as LoadResultDto).instances.single().success)
        RewardedProxy.show(id, activity)
        settle()
        activity.clickView("xmediator-close")
        // The first two callbacks, prebidding and load, are skipped. The reward is earned before
        // the ad is dismissed.
        assertEquals(listOf("onShowed", "onImpression", "onEarnedReward", "onDismissed"), received.names.drop(2))
    }

    @Test
    fun appOpenIsRefusedOnceItsAdSpaceIsCapped() {
        // A cap of 0 for "start" makes that ad space report capped once the ad has loaded, but not
        // before create has run.
        XMediatorStandIn.adSpaceCaps["start"] = 0
        val received = Received()
        val id = AppOpenProxy.create(activity, "open-1", false, false, received.listener(UnityAppOpenListener::class.java))
        assertFalse(AppOpenProxy.isReady(id) || AppOpenProxy.isAdSpaceCapped(id, "start"))
        AppOpenProxy.load(id, null)
        settle()
        assertTrue(AppOpenProxy.isAdSpaceCapped(id, "start"))
        AppOpenProxy.show(id, activity, "start")
        settle()
        // A capped ad space refuses show with Capped, and the loaded ad stays ready.
        assertEquals("Capped", (received.args("onFailedToShow")[0] as ShowErrorDto).type)
        assertTrue(AppOpenProxy.isReady(id))
    }

    @Test
    fun bannerIsPlacedShownOnLoadMovedHiddenAndRemoved() {
        val received = Received()
        // The banner view is added to the activity's content at bottom centre and stays hidden
        // until a load.
        val id = BannerProxy.create(activity, "banner-1", Banner.SIZE_PHONE, Banner.POSITION_BOTTOM, false, false,
            received.listener(UnityBannerListener::class.java))
        assertFalse(BannerProxy.isReady(id))
        settle()
        val view = activity.lastContentView()
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.GONE, view.visibility)
        BannerProxy.load(id, null)
        settle()
        // A successful load makes the view visible. The banner reports a network impression and an
        // impression without any show call.
        assertEquals(View.VISIBLE, view.visibility)
        assertTrue(BannerProxy.isReady(id))
        assertEquals(listOf("onPrebiddingFinished", "onLoaded", "onNetworkImpression", "onImpression"), received.names)
        // show with coordinates moves the banner to the top-left and sets its margins in pixels,
        // each value times the density; at density 2, 10 and 20 become 20 and 40.
        BannerProxy.show(id, 10, 20)
        settle()
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(Gravity.TOP or Gravity.LEFT, (10 * density).toInt(), (20 * density).toInt()),
            listOf(params.gravity, params.leftMargin, params.topMargin))
        // hide only sets the view to GONE, while destroy detaches it from its parent.
        BannerProxy.hide(id)
        settle()
        assertEquals(View.GONE, view.visibility)
        BannerProxy.destroy(id)
        settle()
        assertNull(view.parent)
    }

    @Test
    fun privacyFormCompletesAndResetClearsConsent() {
        val received = Received()
        // The form completes with a single null argument.
        assertTrue(CMPProviderProxy.isPrivacyFormAvailable(activity))
        CMPProviderProxy.showPrivacyForm(activity, received.listener(UnityShowPrivacyFormCallback::class.java))
        settle()
        assertEquals(listOf<Any?>(null), received.args("onComplete"))
        // reset clears the stored consent, so hasUserConsent goes from true, set at init, to null.
        CMPProviderProxy.reset(activity)
        assertNull(XMediatorStandIn.consentInformation.hasUserConsent)
    }
}
