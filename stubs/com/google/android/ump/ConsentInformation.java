// A stand-in for Google's User Messaging Platform (UMP), which is not served here. The consent status and the
// privacy options requirement are kept in preferences. An update places the user in or out of the EEA from the
// debug geography, or else from the device locale's country, and answers on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface PrivacyOptionsRequirementStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String STATUS = "consent_status";
    static final String PRIVACY_OPTIONS = "privacy_options";
    private static final List<String> EEA = Arrays.asList(("AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT "
            + "NL PL PT RO SK SI ES SE IS LI NO GB CH").split(" "));

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    SharedPreferences preferences() {
        return context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return preferences().getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    public int getPrivacyOptionsRequirementStatus() {
        return preferences().getInt(PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.UNKNOWN);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Handler main = new Handler(Looper.getMainLooper());
        if (applicationId(activity) == null) {
            main.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError(3, "Missing the AdMob application id.")));
            return;
        }
        ConsentDebugSettings debug = params.debugSettings;
        int geography = debug == null ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                : debug.getDebugGeography();
        boolean inEea = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                ? EEA.contains(Locale.getDefault().getCountry())
                : geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        int status = !inEea ? ConsentStatus.NOT_REQUIRED
                : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        preferences().edit()
                .putInt(STATUS, status)
                .putInt(PRIVACY_OPTIONS, inEea ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED)
                .apply();
        main.post(onSuccess::onConsentInfoUpdateSuccess);
    }

    void obtain(String purposeConsents) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", purposeConsents).apply();
        preferences().edit().putInt(STATUS, ConsentStatus.OBTAINED).apply();
    }

    public void reset() {
        preferences().edit().clear().apply();
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = tcf.edit();
        for (String key : tcf.getAll().keySet()) {
            if (key.startsWith("IABTCF_")) editor.remove(key);
        }
        editor.apply();
    }

    private static String applicationId(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
