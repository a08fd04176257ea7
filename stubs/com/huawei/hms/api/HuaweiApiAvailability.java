// A stand-in for HMS Core's HuaweiApiAvailability, which is not served here. It stands for a device
// without HMS Core: services are reported missing.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    /** The result code for "HMS Core is not installed"; 0 would mean available. */
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
