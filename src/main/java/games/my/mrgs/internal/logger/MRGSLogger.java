package games.my.mrgs.internal.logger;

public interface MRGSLogger {
    void log(int level, String tag, String message);

    /**
     * The server's isTest answer turns the recording of the log on or off.
     */
    void setSendingEnabled(boolean enabled);
}
