// A stand-in for HMS Core's ads identifier client (OAID), which is not served here. It stands for a
// device without HMS Core: asking for the id fails as the real client does when HMS is absent.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not available on this device");
    }

    public static final class Info {

        private final String id;
        private final boolean isLimitAdTrackingEnabled;

        public Info(String id, boolean isLimitAdTrackingEnabled) {
            this.id = id;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }
    }
}
