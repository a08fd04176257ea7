/*
 * Reads the Amazon advertising ID and the limit-ad-tracking flag from the device's secure settings
 * and caches what it finds. isAvailable probes both settings once and stores the result, even when
 * it is false. getInfo reads them again and stores an info object; getId and hasId only read that
 * cached object. All three accessors return null or false until getInfo has succeeded. Both caches
 * use double-checked locking on the object with volatile fields, so concurrent callers share a
 * single read.
 */
package games.my.mrgs.internal.identifier.advertising

import android.content.Context
import android.provider.Settings.Secure.getInt
import android.provider.Settings.Secure.getString
import android.provider.Settings.SettingNotFoundException
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.identifier.IdClient

@Suppress("unused")
internal object AmazonAdvertisingIdClient : IdClient {

    @Volatile private var _isAvailable: Boolean? = null
    @Volatile private var info: IdClient.Info? = null

    override fun isAvailable(context: Context): Boolean {
        _isAvailable?.let { return it }

        return synchronized(this) {
            // Checked again under the lock so a thread that waited behind another does not repeat
            // the probe.
            _isAvailable?.let { return it }

            // Available when both Amazon advertising settings can be read
            (try {
                context.contentResolver.run {
                    getString(this, "advertising_id")
                    getInt(this, "limit_ad_tracking")
                }
                true
            } catch (exception: SettingNotFoundException) {
                MRGSLog.warning("AFID is not available, cause: $exception")
                false
            }).also { _isAvailable = it }
        }
    }

    override fun getId(): String? = info?.id

    override fun hasId(): Boolean = info?.id != null

    @Throws(Exception::class, SettingNotFoundException::class)
    override fun getInfo(context: Context): IdClient.Info {
        MRGSLog.function()

        return info ?: synchronized(this) {
            info ?: context.contentResolver.run {
                // A missing ID becomes an empty string, so hasId still reports true once info is
                // built.
                val adId = getString(this, "advertising_id") ?: ""
                // Only the value 1 counts as limited; 0 or any other number gives false.
                val isLimited = getInt(this, "limit_ad_tracking") == 1
                AmazonInfo(adId, isLimited)
                        .also { info = it }
            }
        }
    }

    private class AmazonInfo(private val vendorId: String, private val isLimited: Boolean) : IdClient.Info {

        override fun getId(): String = vendorId

        override fun isLimitAdTrackingEnabled(): Boolean = isLimited

        override fun toString(): String =
                "AmazonInfo.Info{vendorId='$vendorId', isLimitAdTrackingEnabled=$isLimited}"
    }
}
