/*
 * Stores install referral parameters in their own preferences file for the service to read.
 * onReceive parses the referrer extra as a query string, and onVendorReceive stores only
 * utm_source. Both go through save, which clears earlier params first, so the newest referrer
 * replaces any older one. retrieveReferralParams and removeReferralParams need MRGService to hold
 * a context. Without one, they return an empty map or do nothing.
 */
package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import games.my.mrgs.internal.MRGServiceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the install referrer (the store's INSTALL_REFERRER broadcast, or the vendor app's source)
 * until the server has it.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String PREFS = "MRGSReferrer";
    private static final String REMOVED = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        // The leading ? lets Uri parse the referrer as a query, so utm_source=a&utm_medium=b gives
        // two params.
        Uri uri = Uri.parse("?" + referrer);
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        // The raw text is kept under referrer beside the parsed params, replacing any parsed param
        // of that name.
        params.put("referrer", referrer);
        save(context, params);
        // Before initialization the params stay stored, and checkReferrer runs only when the
        // service is already initialized.
        if (MRGService.getInstance().isInitialized()) {
            ((MRGServiceImpl) MRGService.getInstance()).checkReferrer();
        }
    }

    public static void onVendorReceive(Context context, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("utm_source", source);
        save(context, params);
    }

    /**
     * The stored params; after removeReferralParams only the "_mrgs_removed" marker.
     */
    public static Map<String, String> retrieveReferralParams() {
        Map<String, String> result = new HashMap<>();
        Context context = MRGService.getAppContext();
        if (context != null) {
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    public static void removeReferralParams() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            prefs(context).edit().clear().putString(REMOVED, "1").apply();
        }
    }

    private static void save(Context context, Map<String, String> params) {
        // clear() runs first, so no key from an earlier referrer and no removed marker survives
        // the new save.
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
