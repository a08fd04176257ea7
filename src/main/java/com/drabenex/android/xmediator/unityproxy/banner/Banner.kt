/*
 * Wraps a core mediation banner so a Unity-side caller can create, load, place, show, hide and
 * destroy it using integer codes. Every public action except isReady is queued on
 * mainThreadExecutor. There it updates shared placement state (position, x, y, hidden) and
 * rebuilds FrameLayout params from that state plus the window's safe insets. A create call must
 * come first, because the other actions touch the lateinit banner; after destroy, the destroyed
 * flag turns most actions into no-ops. Core callbacks reach the UnityBannerListener through
 * backgroundThreadExecutor as DTOs. A root-view layout listener keeps the banner on top and
 * reapplies placement when the window bounds change.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets.Type
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toInstancesDtoArray
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.unityproxy.banner.ensureIsOnTop
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Both executors can be injected; passing executors that run blocks inline makes every action and
 * callback synchronous.
 */
class Banner @JvmOverloads constructor(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor,
) {

    /**
     * Position codes pick the gravity branch in getLayoutParams, and size codes go through
     * mapToBannerSize.
     */
    companion object {
        const val POSITION_TOP = 0
        const val POSITION_BOTTOM = 1
        const val POSITION_CUSTOM = 2
        const val SIZE_PHONE = 0
        const val SIZE_TABLET = 1
        const val SIZE_MREC = 2
    }

    /**
     * Set once by destroy and checked by the UI blocks and the layout listener; being atomic,
     * reads from other threads see the change.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Written inside a queued create block but read by isReady on any thread, hence volatile.
     */
    @Volatile
    private lateinit var banner: com.drabenex.xmediator.core.api.Banner
    /**
     * Held weakly so the banner does not keep the Activity alive; getSafeInsets and destroy skip
     * their Activity work once it is cleared.
     */
    private lateinit var activityRef: WeakReference<Activity>

    /**
     * x and y are in dp and converted by toPx; hidden and position are also read from the
     * background thread in onLoaded.
     */
    private var position: Int = POSITION_TOP
    private var x: Int = 0
    private var y: Int = 0
    private var hidden: Boolean = false

    /**
     * False until a create block has run on the UI thread.
     */
    val isReady: Boolean get() = ::banner.isInitialized && banner.isReady

    /**
     * Fires on every layout pass of the root view: it always re-raises the banner, but reapplies
     * params only when the bounds moved and the banner is not hidden, for example after a rotation
     * changes right and bottom.
     */
    private val layoutChangeListener =
        View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (!destroyed.get()) {
                ensureIsOnTop()
                if (left != oldLeft || right != oldRight || bottom != oldBottom || top != oldTop) {
                    if (!hidden) {
                        updatePosition()
                    }
                }
            }
        }

    /**
     * Resets custom coordinates and visibility state, builds the core banner, and overlays its
     * view on the Activity content.
     */
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int,
        bannerListener: UnityBannerListener,
    ) {
        runOnUiThread {
            this.position = position
            x = 0
            y = 0
            hidden = false
            banner = com.drabenex.xmediator.core.api.Banner.create(
                placementId,
                mapToBannerSize(size),
            ).also {
                it.setListener(BackgroundBannerListener(bannerListener))
                // Starts GONE so nothing shows before a load; onLoaded later calls show(position)
                // to reveal it.
                it.view.visibility = View.GONE
            }
            // Must be set before getLayoutParams on the next line, because the safe insets are
            // read through this reference.
            activityRef = WeakReference(activity)
            activity.addContentView(banner.view, getLayoutParams())
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    /**
     * Same as the preset overload, but stores dp coordinates and forces custom placement.
     */
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int,
        bannerListener: UnityBannerListener,
    ) {
        runOnUiThread {
            position = POSITION_CUSTOM
            this.x = x
            this.y = y
            hidden = false
            banner = com.drabenex.xmediator.core.api.Banner.create(
                placementId,
                mapToBannerSize(size),
            ).also {
                it.setListener(BackgroundBannerListener(bannerListener))
                it.view.visibility = View.GONE
            }
            activityRef = WeakReference(activity)
            activity.addContentView(banner.view, getLayoutParams())
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    /**
     * Unknown codes fall back to Phone; for example, 7 maps to Phone.
     */
    private fun mapToBannerSize(size: Int): com.drabenex.xmediator.core.api.Banner.Size =
        when (size) {
            SIZE_PHONE -> com.drabenex.xmediator.core.api.Banner.Size.Phone
            SIZE_TABLET -> com.drabenex.xmediator.core.api.Banner.Size.Tablet
            SIZE_MREC -> com.drabenex.xmediator.core.api.Banner.Size.Mrec
            else -> com.drabenex.xmediator.core.api.Banner.Size.Phone
        }

    /**
     * A null customProperties loads with no properties at all.
     */
    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            customProperties?.let {
                banner.load(customProperties.toCustomProperties())
            } ?: run {
                banner.load()
            }
        }
    }

    /**
     * Switches to custom placement without touching visibility or the hidden flag.
     */
    fun setPosition(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            position = POSITION_CUSTOM
            this@Banner.x = x
            this@Banner.y = y
            updatePosition()
        }
    }

    fun setAdSpace(adSpace: String?) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            banner.setAdSpace(adSpace)
        }
    }

    /**
     * Keeps whatever position is currently stored.
     */
    fun show() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    /**
     * Also reached from onLoaded with the stored position, which re-shows the banner after each
     * successful load.
     */
    fun show(position: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = position
            hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    fun show(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    /**
     * The hidden flag stops both the layout listener and onLoaded from repositioning or re-showing
     * the view.
     */
    fun hide() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            hidden = true
            banner.view.visibility = View.GONE
        }
    }

    /**
     * Detaches the view, removes the layout listener, sets the flag, then destroys the core
     * banner; a second call returns early.
     */
    fun destroy() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            val view = banner.view
            (view.parent as? ViewGroup)?.removeView(view)
            activityRef.get()?.window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            destroyed.set(true)
            banner.destroy()
        }
    }

    private fun ensureIsOnTop() {
        banner.view.ensureIsOnTop()
    }

    /**
     * Assigning fresh params triggers a relayout with the current position and insets.
     */
    private fun updatePosition() {
        banner.view.apply {
            layoutParams = this@Banner.getLayoutParams()
        }
    }

    /**
     * Wrap-content params whose margins come from the safe insets. For custom placement with x =
     * 10 dp at density 2.75, 27.5 truncates to 27 px; with y = 5 dp (13 px) and a safe top of 63
     * px, topMargin is clamped to 63.
     */
    private fun getLayoutParams() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).also { layoutParams ->
        val safeInsets = getSafeInsets()
        when (position) {
            POSITION_CUSTOM -> {
                layoutParams.gravity = Gravity.TOP or Gravity.LEFT
                val customX = x.toPx().toInt()
                val customY = y.toPx().toInt()
                layoutParams.leftMargin = if (customX < safeInsets.left) safeInsets.left else customX
                layoutParams.topMargin = if (customY < safeInsets.top) safeInsets.top else customY
                layoutParams.rightMargin = safeInsets.right
                layoutParams.bottomMargin = safeInsets.bottom
            }
            POSITION_BOTTOM -> {
                layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // From API 35, the bottom banner zeroes its top margin; older levels apply all
                // four insets.
                if (Build.VERSION.SDK_INT >= VANILLA_ICE_CREAM) {
                    layoutParams.bottomMargin = safeInsets.bottom
                    layoutParams.topMargin = 0
                    layoutParams.leftMargin = safeInsets.left
                    layoutParams.rightMargin = safeInsets.right
                } else {
                    layoutParams.topMargin = safeInsets.top
                    layoutParams.leftMargin = safeInsets.left
                    layoutParams.rightMargin = safeInsets.right
                    layoutParams.bottomMargin = safeInsets.bottom
                }
            }
            else -> {
                layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                if (Build.VERSION.SDK_INT >= VANILLA_ICE_CREAM) {
                    layoutParams.topMargin = safeInsets.top
                    layoutParams.bottomMargin = 0
                    layoutParams.leftMargin = safeInsets.left
                    layoutParams.rightMargin = safeInsets.right
                } else {
                    layoutParams.topMargin = safeInsets.top
                    layoutParams.leftMargin = safeInsets.left
                    layoutParams.rightMargin = safeInsets.right
                    layoutParams.bottomMargin = safeInsets.bottom
                }
            }
        }
    }

    /**
     * Converts dp to px using the system display density rather than the Activity's resources.
     */
    private fun Int.toPx() = this * Resources.getSystem().displayMetrics.density

    /**
     * Every public action runs through this helper, so their relative order follows the order
     * mainThreadExecutor runs blocks in.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    /**
     * Listener callbacks are queued here, off the thread the core banner calls from.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * Returns zeros below API 28, with no Activity, or with no root insets. On API 35 and above,
     * each side is the max of the system-bar and status-bar or navigation-bar insets. Cutout safe
     * insets can then raise each side: a status bar of 63 and a cutout top of 80 give a top of 80.
     */
    private fun getSafeInsets(): Insets {
        val result = Insets()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activityRef.get()?.let { activity ->
                activity.window.decorView.rootWindowInsets?.apply {
                    if (Build.VERSION.SDK_INT >= VANILLA_ICE_CREAM) {
                        val systemBars = getInsets(Type.systemBars())
                        val navigationBars = getInsets(Type.navigationBars())
                        val statusBars = getInsets(Type.statusBars())

                        result.top = max(systemBars.top, statusBars.top)
                        result.left = max(systemBars.left, navigationBars.left)
                        result.bottom = max(systemBars.bottom, navigationBars.bottom)
                        result.right = max(systemBars.right, navigationBars.right)
                    }

                    displayCutout?.let { cutout ->
                        result.top = max(result.top, cutout.safeInsetTop)
                        result.left = max(result.left, cutout.safeInsetLeft)
                        result.bottom = max(result.bottom, cutout.safeInsetBottom)
                        result.right = max(result.right, cutout.safeInsetRight)
                    }
                }
            }
        }

        return result
    }

    /**
     * A mutable pixel holder filled in place by getSafeInsets.
     */
    private data class Insets(
        var top: Int = 0,
        var bottom: Int = 0,
        var left: Int = 0,
        var right: Int = 0,
    )

    /**
     * Declared inner so it can read hidden and position and call show and the executors of its
     * Banner.
     */
    inner class BackgroundBannerListener(private val listener: UnityBannerListener) :
        com.drabenex.xmediator.core.api.Banner.Listener {
        /**
         * Extras are passed through unconverted, next to the instance DTO array.
         */
        override fun onNetworkImpression(loadResult: LoadResult) {
            runOnBackgroundThread {
                listener.onNetworkImpression(
                    loadResult.toInstancesDtoArray(),
                    loadResult.extras
                )
            }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread { listener.onImpression(ImpressionDataDto.from(impressionData)) }
        }

        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                listener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }
                    .toTypedArray())
            }
        }

        /**
         * Reads hidden off the UI thread; show(position) only queues the visibility change, so
         * listener.onLoaded is not guaranteed to run after the view becomes visible.
         */
        override fun onLoaded(loadResult: LoadResult) {
            runOnBackgroundThread {
                if (!hidden) {
                    show(position)
                }
                listener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        /**
         * loadResult may be null, in which case the listener receives a null DTO.
         */
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            runOnBackgroundThread {
                listener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) }
                )
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread { listener.onFailedToShow(showError.toDto()) }
        }

        override fun onShowed() {
            runOnBackgroundThread { listener.onShowed() }
        }

        override fun onClicked() {
            runOnBackgroundThread { listener.onClicked() }
        }

        override fun onDismissed() {
            runOnBackgroundThread { listener.onDismissed() }
        }
    }
}
