// A stand-in for Google Play's Age Signals library, which is not served here.
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {

    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager(context.getApplicationContext());
    }
}
