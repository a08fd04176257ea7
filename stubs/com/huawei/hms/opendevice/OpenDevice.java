// A stand-in for HMS Core's OpenDevice client, which is not served here. It stands for a device
// without HMS Core: asking for the open device id (ODID) gives a task that has already failed.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public final class OpenDevice {

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient();
    }

    public static final class OpenDeviceClient {

        public Task<OdidResult> getOdid() {
            final Exception failure = new IllegalStateException("HMS Core is not available on this device");
            return new Task<OdidResult>() {
                @Override
                public boolean isComplete() {
                    return true;
                }

                @Override
                public boolean isSuccessful() {
                    return false;
                }

                @Override
                public OdidResult getResult() {
                    throw new IllegalStateException(failure);
                }

                @Override
                public Exception getException() {
                    return failure;
                }
            };
        }
    }
}
