/*
 * Reports one ad revenue event to AppsFlyer, adding MRGS user and device identifiers. logAdRevenue
 * waits for the OpenUDID callback and builds the AppsFlyer revenue record, using from to map the
 * mediation name to the AppsFlyer enum. It then copies the caller's payload, adds the identifying
 * fields and sends the event. Any exception thrown while building or sending is caught and logged,
 * and it does not propagate.
 */
package games.my.mrgs.analytics.internal

import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers

internal object AppsFlyerAdRevenue {

    fun logAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        payload: Map<String, Any>? = null
    ) {
        // The event is built and sent only inside the OpenUDID callback, and deviceId there may be
        // null.
        MRGSDevice.getInstance().getOpenUDID { deviceId ->
            runCatching {
                val adRevenueData = AFAdRevenueData(
                    monetizationNetwork,
                    from(mediationNetwork),
                    currencyCode,
                    revenue
                )

                // Copying leaves the caller's map unmodified, and a null payload starts from an
                // empty map. A caller's sender key is always overwritten; its mrgs_user_id and
                // mrgs_device_id keys are overwritten only when those values are available.
                val params: MutableMap<String, Any> = (payload?.toMutableMap() ?: mutableMapOf())
                params["sender"] = "client"

                val userId = MRGSUsers.getInstance().getCurrentUserId()
                if (userId.isNullOrEmpty().not()) {
                    params["mrgs_user_id"] = userId!!
                }

                if (deviceId != null) {
                    params["mrgs_device_id"] = deviceId
                }

                // toMutableMap and mutableMapOf build LinkedHashMaps, so removing and re-adding
                // these keys moves them to the end of the iteration order. Keys that are absent
                // stay absent.
                params.remove("country")?.also { params["country"] = it }
                params.remove("ad_unit")?.also { params["ad_unit"] = it }
                params.remove("ad_type")?.also { params["ad_type"] = it }
                params.remove("placement")?.also { params["placement"] = it }

                MRGSLog.d("MRGSAnalytics#logAdRevenue")
                AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, params)
            }.onFailure {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: $it")
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: "GoogleAdMob" gives GOOGLE_ADMOB, but "googleadmob"
     * falls to CUSTOM_MEDIATION like any unlisted name.
     */
    private fun from(mediationNetwork: String): MediationNetwork {
        return when (mediationNetwork) {
            "GoogleAdMob" -> MediationNetwork.GOOGLE_ADMOB
            "IronSource" -> MediationNetwork.IRONSOURCE
            "ApplovinMax" -> MediationNetwork.APPLOVIN_MAX
            "Fyber" -> MediationNetwork.FYBER
            "Appodeal" -> MediationNetwork.APPODEAL
            "Admost" -> MediationNetwork.ADMOST
            "Topon" -> MediationNetwork.TOPON
            "Toponpte" -> MediationNetwork.TOPON_PTE
            "Tradplus" -> MediationNetwork.TRADPLUS
            "Yandex" -> MediationNetwork.YANDEX
            "ChartBoost" -> MediationNetwork.CHARTBOOST
            "Unity" -> MediationNetwork.UNITY
            "DirectMonetization" -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
            else -> MediationNetwork.CUSTOM_MEDIATION
        }
    }
}
