// A stand-in for Google's User Messaging Platform (UMP), which is not served here. Its forms are plain dialogs:
// "Consent" writes all TCF purposes as granted, "Do not consent" as refused; either way the consent is obtained.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            showForm(activity, "This app asks for your consent to use your personal data.", listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, "Change your privacy choices.", listener);
        } else {
            listener.onConsentFormDismissed(new FormError(2, "Privacy options form is not required."));
        }
    }

    private static void showForm(Activity activity, String message, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> decide(information, "1", listener))
                .setNegativeButton("Do not consent", (dialog, which) -> decide(information, "0", listener))
                .show();
    }

    private static void decide(ConsentInformation information, String purpose, OnConsentFormDismissedListener listener) {
        information.obtain(new String(new char[11]).replace("\0", purpose));
        listener.onConsentFormDismissed(null);
    }
}
