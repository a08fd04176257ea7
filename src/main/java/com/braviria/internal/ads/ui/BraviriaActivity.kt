/*
 * Hosts a fragment whose class name comes from the "fragment" entry of the launching intent's
 * "extras" bundle, passing the nested "data" bundle to it as arguments. onCreate wraps
 * super.onCreate so that a failure there is reported through a ResultReceiver read from data's
 * "callback" entry, and then stops early if the SDK is not initialized. The fragment is added only
 * on first creation, and the fragment manager restores it on recreation. onWindowFocusChanged
 * applies window flags from an ActivitySettings parcelable each time focus returns.
 */
package com.braviria.internal.ads.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivityCreateException
import com.braviria.internal.ActivitySettings
import com.braviria.internal.JsonUtils
import com.braviria.internal.LogCategory

internal class BraviriaActivity : AppCompatActivity(R.layout.braviria_activity_layout) {

    /**
     * Lazy, so the extras are read only when the receiver is first used, which in this code
     * happens only after super.onCreate fails; the value is null if extras, data or callback is
     * missing.
     */
    private val resultReceiver by lazy { extractResultReceiver(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        } catch (ex: Exception) {
            LogCategory.ADS.error(ex) { "Couldn't call super#onCreate in BraviriaActivity" }
            val activityCreateException = ActivityCreateException(ex)
            val bundle = Bundle().apply { putSerializable("error", activityCreateException) }
            // Result code 3 carries the wrapped exception under "error"; with no receiver, the
            // failure is only logged.
            resultReceiver?.send(3, bundle)
            finish()
            return
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        // This check runs after hardware acceleration is set, so an uninitialized SDK closes the
        // activity without adding a fragment.
        if (!Braviria.getInstance().isInitialized) {
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Any fragment already present means state was restored, for example after rotation, so
        // adding again would stack a second copy in content_frame.
        val isRecreated = supportFragmentManager.fragments.isNotEmpty()
        if (!isRecreated) {
            try {
                // Any missing bundle or name, or an unknown class in Class.forName, throws into
                // the catch below.
                val extras = checkNotNull(intent.getBundleExtra("extras")) { "Extras cannot be null" }
                val fragmentClassName = checkNotNull(extras.getString("fragment")) { "Fragment cannot be null" }
                @Suppress("UNCHECKED_CAST")
                val fragmentClass = Class.forName(fragmentClassName) as Class<Fragment>
                val data = extras.getBundle("data")
                supportFragmentManager.beginTransaction().add(R.id.content_frame, fragmentClass, data).commit()
            } catch (ex: Exception) {
                // This path logs and finishes but sends nothing through the result receiver.
                LogCategory.ADS.error(ex) { getStartErrorMessage() }
                finish()
            }
        }
    }

    /**
     * Runs on every focus gain, so flags changed elsewhere are applied again; without an
     * ActivitySettings under "activity_settings" nothing changes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val extras = intent.getBundleExtra("extras")
            (extras?.getParcelable<Parcelable>("activity_settings") as? ActivitySettings)
                ?.let { JsonUtils.applyWindowSettings(window, it.flags) }
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Both !! and requireNotNull throw on a missing piece, and the catch turns every such case
         * into null.
         */
        private fun extractResultReceiver(activity: BraviriaActivity): ResultReceiver? {
            return try {
                val data = activity.intent.getBundleExtra("extras")!!.getBundle("data")!!
                requireNotNull(BundleCompat.getParcelable(data, "callback", ResultReceiver::class.java))
            } catch (ex: Exception) {
                null
            }
        }

        fun getStartErrorMessage(): String = "Couldn't start BraviriaActivity"
    }
}
