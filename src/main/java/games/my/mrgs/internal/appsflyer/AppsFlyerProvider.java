package games.my.mrgs.internal.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Implemented by an AppsFlyer module (none in this build).
 */
public interface AppsFlyerProvider {
    String getAppsFlyerId(Context context);

    void logAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode, double revenue, Map<String, String> adData);
}
