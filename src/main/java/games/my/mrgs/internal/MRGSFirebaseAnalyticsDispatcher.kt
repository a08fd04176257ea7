package games.my.mrgs.internal

import games.my.mrgs.MRGService

/**
 * Hands tracked data to the Firebase module when it is loaded; without it nothing is sent.
 */
object MRGSFirebaseAnalyticsDispatcher {

    /**
     * Firebase takes the monetization network as the ad source, and the ad unit and ad type from
     * the ad's data, which also goes along as the event's payload.
     */
    fun dispatchAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currency: String,
        revenue: Double,
        adData: Map<String, String>?
    ) {
        val provider = (MRGService.getInstance() as MRGServiceImpl).firebaseProvider ?: return
        provider.logAdRevenue(monetizationNetwork, adData?.get("ad_unit") ?: "", adData?.get("ad_type"), revenue, adData)
    }
}
