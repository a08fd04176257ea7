/*
 * Sends every log line to Android's log under one fixed tag and, when one is set, to an
 * MRGSLogger. A throwable's stack trace is appended to the message text.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Behind MRGSLog: writes to Android's log and to the logger set at start.
 */
public final class MRGSLogImpl {
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int WARNING = Log.WARN;
    public static final int ERROR = Log.ERROR;

    private static final String TAG = "MRGService";
    private static final MRGSLogImpl INSTANCE = new MRGSLogImpl();

    /**
     * Copied into a local in log, so a concurrent setLogger(null) can't clear it between the null
     * check and the call.
     */
    private volatile MRGSLogger logger;

    private MRGSLogImpl() {
    }

    public static MRGSLogImpl getInstance() {
        return INSTANCE;
    }

    public void setLogger(MRGSLogger logger) {
        this.logger = logger;
    }

    public void log(int level, String message, Throwable throwable) {
        // String.valueOf gives "null" for a null message; with a throwable, the concatenation does
        // the same.
        String text = throwable == null ? String.valueOf(message) : message + " " + Log.getStackTraceString(throwable);
        Log.println(level, TAG, text);
        MRGSLogger current = logger;
        if (current != null) {
            current.log(level, TAG, text);
        }
    }
}
