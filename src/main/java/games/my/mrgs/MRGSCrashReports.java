package games.my.mrgs;

/**
 * Logs an uncaught exception of the subscribed thread, when crash reports are enabled, and hands
 * it on to the handler that was there before.
 */
public final class MRGSCrashReports {
    private MRGSCrashReports() {
    }

    public static void subscribe(Thread thread) {
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> {
            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSLog.error("MRGSCrashReports uncaught exception in " + t.getName(), e);
                MRGS.setUserDefaults("MRGSLastCrash", MRGS.timeUnix() + ": " + e);
            }
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
    }
}
