/*
 * Answers device questions from the default Locale, the OS release and the app context. The device
 * id is read straight from the "open_udid_cache" preferences, with no callback, while getOpenUDID
 * goes through OpenUDID. The memory figure is sampled by updateHwMemoryUse and read back by
 * getHwMemoryUse, which MRGSApplicationImpl puts into the application run.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.os.Build;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

public final class DeviceImpl extends MRGSDevice {
    /**
     * Volatile so that a sample written on one thread is seen by a reader on another; it is 0
     * until the first update.
     */
    private volatile long hwMemoryUse;

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The OpenUDID kept on this device, null before one was made.
     */
    public String getDeviceId() {
        Context context = MRGService.getAppContext();
        return context == null ? null
                : context.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE).getString("openUdid", null);
    }

    @Override
    public void getOpenUDID(Consumer<String> callback) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            // Without a context the callback is still called, with null, so a caller waiting on it
            // gets an answer.
            callback.accept(null);
        } else {
            OpenUDID.getInstance().getOpenUDID(context, callback);
        }
    }

    /**
     * Notes the memory the app uses now (bytes), reported with the next application run.
     */
    public void updateHwMemoryUse() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use right now: a total of 67108864 bytes with 25165824 free stores 41943040.
        hwMemoryUse = runtime.totalMemory() - runtime.freeMemory();
    }

    public long getHwMemoryUse() {
        return hwMemoryUse;
    }
}
