/*
 * Resolves the server address and builds endpoint URLs from it. defaultHost is looked up again on
 * every call, not cached. baseUrl turns whichever host was chosen into a URL with a scheme and a
 * trailing slash, and each endpoint method appends its path and query to that.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

/**
 * The server address is a setting: MRGService#setHost, else the system property
 * "games.my.mrgs.host", else the manifest meta-data of the same name.
 */
public final class MRGSHostImpl implements MRGSHost {
    public static final String SETTING = "games.my.mrgs.host";

    private volatile String customHost;

    public void setHost(String host) {
        // Null and "" both clear the custom host, so isUsingDefaultHost becomes true again.
        customHost = host == null || host.isEmpty() ? null : host;
    }

    @Override
    public String getHost() {
        // Read once into a local, so the check and the return see the same value even if setHost
        // runs in between.
        String custom = customHost;
        return custom != null ? custom : defaultHost();
    }

    @Override
    public boolean isUsingDefaultHost() {
        return customHost == null;
    }

    @Override
    public String getMRGSHost() {
        return baseUrl(getHost());
    }

    /**
     * The default server's base address, whatever was set with setHost.
     */
    public String getDefaultMRGSHost() {
        return baseUrl(defaultHost());
    }

    @Override
    public String complianceInfo(String projectId) {
        return getMRGSHost() + "pub/complianceInfo.php?appId=" + projectId;
    }

    @Override
    public String validateGooglePurchase(String appId) {
        return getMRGSHost() + "pub/validateGooglePurchase.php?appId=" + appId;
    }

    static String baseUrl(String host) {
        String url = host.contains("://") ? host : "https://" + host;
        return url.endsWith("/") ? url : url + "/";
    }

    private static String defaultHost() {
        String property = System.getProperty(SETTING);
        if (property != null && !property.isEmpty()) {
            return property;
        }
        Context context = MRGService.getAppContext();
        if (context != null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                // Only string meta-data counts; a value of another type makes getString give null
                // and falls through to the exception.
                if (metaData != null && metaData.getString(SETTING) != null) {
                    return metaData.getString(SETTING);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.error("MRGSHost couldn't read the manifest", e);
            }
        }
        // When neither source is set and no custom host is set, getHost, getMRGSHost,
        // getDefaultMRGSHost and both endpoint builders throw.
        throw new IllegalStateException("The MRGS host is not set: " + SETTING);
    }
}
