// A stand-in for Google Play's Age Signals library, which is not served here. There is no Play
// Store to ask: without the Play Store app the check fails with PLAY_STORE_NOT_FOUND (-2), with it
// with API_NOT_AVAILABLE (-1).
package com.google.android.play.agesignals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    private static final String PLAY_STORE = "com.android.vending";

    private final Context context;

    AgeSignalsManager(Context context) {
        this.context = context;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return Tasks.forException(new AgeSignalsException(-1, "Age signals are not available on this device"));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(new AgeSignalsException(-2, "The Play Store app is not installed"));
        }
    }
}
