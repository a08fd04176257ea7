package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * The SDK's log: Android's log under the tag "MRGService", and the file logger set at start.
 */
public final class MRGSLog {
    private MRGSLog() {
    }

    public static void d(String message) {
        MRGSLogImpl.getInstance().log(MRGSLogImpl.DEBUG, message, null);
    }

    /**
     * Verbose log of the SDK's internals.
     */
    public static void vp(String message) {
        MRGSLogImpl.getInstance().log(MRGSLogImpl.VERBOSE, message, null);
    }

    public static void warning(String message) {
        MRGSLogImpl.getInstance().log(MRGSLogImpl.WARNING, message, null);
    }

    public static void error(String message) {
        MRGSLogImpl.getInstance().log(MRGSLogImpl.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        MRGSLogImpl.getInstance().log(MRGSLogImpl.ERROR, message, throwable);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length > 3) {
            StackTraceElement caller = trace[3];
            d(caller.getClassName() + "#" + caller.getMethodName());
        }
    }

    /**
     * Logs the message with the current stack trace.
     */
    public static void printStackTrace(String message) {
        error(message, new Throwable(message));
    }
}
