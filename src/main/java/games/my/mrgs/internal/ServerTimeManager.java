/*
 * Keeps the difference between the server and device clocks in whole seconds, persists it in
 * shared preferences, and adds it to the device clock on every read. One instance per process is
 * created lazily with double-checked locking.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server's time in seconds: the device's time plus the offset the last reply showed.
 */
public final class ServerTimeManager {
    private static final String PREFS = "MRGSServerTime";
    private static final String OFFSET = "offset";
    private static volatile ServerTimeManager instance;

    private final SharedPreferences preferences;
    private volatile long offset;

    private ServerTimeManager(Context context) {
        // Uses the application context, so the singleton holds no activity; the saved offset is
        // loaded, and it is 0 when none was saved.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        offset = preferences.getLong(OFFSET, 0L);
    }

    public static ServerTimeManager getInstance(Context context) {
        ServerTimeManager local = instance;
        if (local == null) {
            synchronized (ServerTimeManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ServerTimeManager(context);
                }
            }
        }
        return local;
    }

    public void setServerTime(long serverTime) {
        // Example: a server time of 1000 with a device time of 990 gives an offset of 10, so a
        // later read at device time 995 returns 1005.
        offset = serverTime - System.currentTimeMillis() / 1000L;
        preferences.edit().putLong(OFFSET, offset).apply();
    }

    public long getServerTime() {
        return System.currentTimeMillis() / 1000L + offset;
    }
}
