package games.my.mrgs.internal.appsflyer;

import android.content.Context;

/**
 * Implemented by an AppsFlyer module (none in this build).
 */
public interface AppsFlyerProvider {
    String getAppsFlyerId(Context context);
}
