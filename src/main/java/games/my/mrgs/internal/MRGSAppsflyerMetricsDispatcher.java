/*
 * Forwards ad revenue to the AppsFlyer provider held by the core's MRGServiceImpl. Without that
 * provider the data is dropped after a verbose log line.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

/**
 * Hands tracked data to the AppsFlyer module when one is loaded; without it nothing is sent.
 */
public final class MRGSAppsflyerMetricsDispatcher {

    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode, double revenue, Map<String, String> adData) {
        // The service instance must be an MRGServiceImpl for this cast to hold.
        AppsFlyerProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
        if (provider == null) {
            MRGSLog.vp("MRGSAppsflyerMetricsDispatcher: no AppsFlyer module, ad revenue not sent to it");
            return;
        }
        // All arguments pass through unchanged, including adData, which may be null.
        provider.logAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, adData);
    }
}
