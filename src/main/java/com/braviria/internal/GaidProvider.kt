/*
 * Supplies the Google advertising id. Whether it is available is checked once, lazily, from two
 * things: the Play services ads client class is present and Play services report SUCCESS.
 * getOrRequest asks Play services on the IO dispatcher and caches the result in idInfo. idLast and
 * isLimitAdTracking only read that cache.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.internal.identifier.IdProvider
import com.braviria.internal.identifier.IdProvider.IdInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

internal class GaidProvider(private val context: Context) : IdProvider {
    @Volatile
    private var idInfo: IdInfo? = null

    override val idLast: String?
        get() = idInfo?.id

    /**
     * When nothing has been fetched yet, "!= false" makes the missing value count as limited.
     */
    override val isLimitAdTracking: Boolean
        get() = idInfo?.isLimitAdTracking != false

    override val isAvailable: Boolean
        get() = gmsAvailable

    private val gmsAvailable by lazy {
        try {
            // The class check comes first, so GoogleApiAvailability is not reached when the ads
            // client is missing. Any other Throwable also makes GAID unavailable.
            ClassChecker.hasClass("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                && GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            LogCategory.CORE.info {
                "GAID is not available: cause: $e"
            }
            false
        }
    }

    override suspend fun getOrRequest(): IdInfo? =
        if (gmsAvailable.not() || idInfo != null) {
            idInfo
        } else {
            withContext(AppDispatchers.io) {
                try {
                    // A null id from Play services is stored as an empty string.
                    idInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(context)
                        .let { IdInfo(it.id.orEmpty(), it.isLimitAdTrackingEnabled) }
                    idInfo
                } catch (e: Exception) {
                    LogCategory.CORE.error(e) { "Couldn't request GAID" }
                    // A failure is not cached, so the next call tries again.
                    null
                }
            }
        }
}
