/*
 * Bridges Unity's banner calls to the core banner API. Every public method except isReady and
 * createAdaptiveSize queues its work on the main-thread executor and returns at once. The create
 * variants build the banner, attach its view to the activity content hidden, and keep the activity
 * weakly so that later layout can read its window insets. Placement is either a preset edge (top
 * or bottom, centred) or x,y in dp, and both are kept clear of the safe insets. A create call
 * should run before any positioning call, because getSafeInsets reads the lateinit activityRef.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.jvm.JvmStatic

object BannerAdsProxy {
    /**
     * Integer codes received from Unity. A size other than 1 or 2 maps to Phone, and a position
     * other than 1 is treated as top.
     */
    private const val POSITION_TOP = 0
    private const val POSITION_BOTTOM = 1
    private const val SIZE_PHONE = 0
    private const val SIZE_TABLET = 1
    private const val SIZE_MREC = 2
    /**
     * Weak, so the proxy does not keep the activity alive. If the activity has been collected, the
     * insets fall back to zero.
     */
    private lateinit var activityRef: WeakReference<Activity>
    private var mainThreadExecutor: Executor = MainThreadExecutor
    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityBannerAdsListener) {
        // Each call registers a new wrapper, so every callback reaches Unity through the
        // background executor.
        runAsyncOnMainThread { XMediatorAds.getBanner().addListener(BannerAdsBackgroundListener(listener, backgroundThreadExecutor)) }
    }

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread { XMediatorAds.getBanner().load(placementId) }
    }

    @JvmStatic
    fun isReady(placementId: String): Boolean {
        // Runs synchronously on the calling thread, unlike the queued calls, so it may see state
        // from before a pending load or create has run.
        return XMediatorAds.getBanner().isReady(placementId)
    }

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, position: Int) {
        runAsyncOnMainThread {
            // Set before attachBanner, because getLayoutParams reads the insets through this
            // reference.
            activityRef = WeakReference(activity)
            XMediatorAds.getBanner().create(placementId, mapToBannerSize(size))
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            XMediatorAds.getBanner().create(placementId, mapToBannerSize(size))
            attachBanner(activity, placementId, x, y)
        }
    }

    @JvmStatic
    fun createAdaptiveSize(activity: Activity, maxWidth: Int): Banner.Size {
        // A negative maxWidth becomes null: -1 passes null, while 320 passes 320. This runs
        // synchronously and returns the size to the caller.
        return Banner.Size.Adaptive.create(activity, maxWidth.takeIf { it >= 0 })
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, position: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            val size = Banner.Size.Adaptive.create(activity, maxWidth.takeIf { it >= 0 })
            XMediatorAds.getBanner().create(placementId, size)
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            val size = Banner.Size.Adaptive.create(activity, maxWidth.takeIf { it >= 0 })
            XMediatorAds.getBanner().create(placementId, size)
            attachBanner(activity, placementId, x, y)
        }
    }

    @JvmStatic
    fun setPosition(placementId: String, position: Int) {
        runAsyncOnMainThread {
            // Does nothing when no view exists for the placement. Repositioning also makes the
            // banner visible.
            XMediatorAds.getBanner().getView(placementId)?.apply {
                layoutParams = getLayoutParams(position)
                visibility = View.VISIBLE
            }
        }
    }

    @JvmStatic
    fun setAdSpace(placementId: String, adSpace: String?) {
        runAsyncOnMainThread {
            XMediatorAds.getBanner().setAdSpace(placementId, adSpace)
        }
    }

    @JvmStatic
    fun setPosition(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            XMediatorAds.getBanner().getView(placementId)?.apply {
                layoutParams = getLayoutParamsCustom(x, y)
                visibility = View.VISIBLE
            }
        }
    }

    @JvmStatic
    fun show(placementId: String) {
        runAsyncOnMainThread { makeBannerVisible(placementId) }
    }

    @JvmStatic
    fun show(placementId: String, position: Int) {
        runAsyncOnMainThread {
            // setPosition queues its own block again, so whether it lands before makeBannerVisible
            // depends on the main-thread executor.
            setPosition(placementId, position)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            setPosition(placementId, x, y)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun hide(placementId: String) {
        runAsyncOnMainThread {
            // GONE removes the banner from layout but leaves it attached, so a later show can
            // reveal it.
            XMediatorAds.getBanner().getView(placementId)?.apply { visibility = View.GONE }
        }
    }

    private fun makeBannerVisible(placementId: String) {
        XMediatorAds.getBanner().getView(placementId)?.apply { visibility = View.VISIBLE }
    }

    private fun attachBanner(activity: Activity, placementId: String, position: Int) {
        XMediatorAds.getBanner().getView(placementId)?.apply {
            // The banner starts hidden, and only show or setPosition makes it visible.
            visibility = View.GONE
            // The parent check keeps a repeated create from adding an already attached view, which
            // Android rejects. It also registers the layout listener only on the first attach.
            if (parent == null) {
                activity.addContentView(this, getLayoutParams(position))
                activity.window.decorView.rootView.addOnLayoutChangeListener(
                    BannerOnTopHierarchyLayoutChangeListener(this)
                )
            }
        }
    }

    private fun attachBanner(activity: Activity, placementId: String, x: Int, y: Int) {
        XMediatorAds.getBanner().getView(placementId)?.apply {
            visibility = View.GONE
            if (parent == null) {
                activity.addContentView(this, getLayoutParamsCustom(x, y))
                activity.window.decorView.rootView.addOnLayoutChangeListener(
                    BannerOnTopHierarchyLayoutChangeListener(this)
                )
            }
        }
    }

    private fun mapToBannerSize(size: Int): Banner.Size {
        return when (size) {
            SIZE_TABLET -> Banner.Size.Tablet
            SIZE_MREC -> Banner.Size.Mrec
            else -> Banner.Size.Phone
        }
    }

    // region Safe area layout

    private fun getLayoutParams(position: Int): FrameLayout.LayoutParams {
        val safeArea = getSafeInsets()
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Only POSITION_BOTTOM anchors to the bottom; 0 or any other value anchors to the top.
        layoutParams.gravity = if (position == POSITION_BOTTOM) {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        // On API 35 and above, only the anchored edge gets a vertical margin. For example, a
        // bottom banner with a top inset of 80 and a bottom inset of 48 gets bottomMargin 48 and
        // topMargin 0. Older versions apply all four insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (position == POSITION_BOTTOM) {
                layoutParams.bottomMargin = safeArea.bottom
                layoutParams.topMargin = 0
            } else {
                layoutParams.topMargin = safeArea.top
                layoutParams.bottomMargin = 0
            }
            layoutParams.leftMargin = safeArea.left
            layoutParams.rightMargin = safeArea.right
        } else {
            layoutParams.topMargin = safeArea.top
            layoutParams.leftMargin = safeArea.left
            layoutParams.rightMargin = safeArea.right
            layoutParams.bottomMargin = safeArea.bottom
        }
        return layoutParams
    }

    private fun getLayoutParamsCustom(x: Int, y: Int): FrameLayout.LayoutParams {
        val safeArea = getSafeInsets()
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // x and y are dp offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        val posX = toPx(x).toInt()
        val posY = toPx(y).toInt()
        // Offsets are clamped so they never fall inside the inset. With density 2.0 and a top
        // inset of 63, x=10 gives 20px against a left inset of 0, so 20; y=10 gives 20px, which is
        // raised to 63.
        layoutParams.leftMargin = if (posX < safeArea.left) safeArea.left else posX
        layoutParams.topMargin = if (posY < safeArea.top) safeArea.top else posY
        layoutParams.rightMargin = safeArea.right
        layoutParams.bottomMargin = safeArea.bottom
        return layoutParams
    }

    /**
     * Returns zeros below API 28 or when the activity or insets are unavailable. API 28 to 34 uses
     * only the display cutout, while API 35 and above also uses the system, status and navigation
     * bars, keeping the largest value per edge.
     */
    private fun getSafeInsets(): Insets {
        val safeArea = Insets()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activityRef.get()?.let { activity ->
                activity.window.decorView.rootWindowInsets?.let { rootInsets ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        val systemWindow = rootInsets.getInsets(WindowInsets.Type.systemBars())
                        val navigationBar = rootInsets.getInsets(WindowInsets.Type.navigationBars())
                        val statusBar = rootInsets.getInsets(WindowInsets.Type.statusBars())
                        safeArea.top = maxOf(systemWindow.top, statusBar.top)
                        safeArea.left = maxOf(systemWindow.left, navigationBar.left)
                        safeArea.bottom = maxOf(systemWindow.bottom, navigationBar.bottom)
                        safeArea.right = maxOf(systemWindow.right, navigationBar.right)
                    }
                    // The cutout can only enlarge an edge, never shrink what the bars already set.
                    rootInsets.displayCutout?.let { cutout ->
                        safeArea.top = maxOf(safeArea.top, cutout.safeInsetTop)
                        safeArea.left = maxOf(safeArea.left, cutout.safeInsetLeft)
                        safeArea.bottom = maxOf(safeArea.bottom, cutout.safeInsetBottom)
                        safeArea.right = maxOf(safeArea.right, cutout.safeInsetRight)
                    }
                }
            }
        }
        return safeArea
    }

    private fun toPx(value: Int): Float {
        // Uses the system density, not the activity's resources.
        val displayMetrics = Resources.getSystem().displayMetrics
        return value * displayMetrics.density
    }

    /**
     * The fields are mutable so getSafeInsets can raise each edge in place, and they default to
     * zero.
     */
    private data class Insets(
        var top: Int = 0,
        var bottom: Int = 0,
        var left: Int = 0,
        var right: Int = 0
    )

    // endregion Safe area layout

    private fun runAsyncOnMainThread(block: () -> Unit) {
        /**
         * Every queued block in this object goes through this executor.
         */
        mainThreadExecutor.execute {
            block()
        }
    }
}
