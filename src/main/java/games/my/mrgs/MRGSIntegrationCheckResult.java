/*
 * The outcome of an integration check: one of three status levels plus a message.
 */
package games.my.mrgs;

/**
 * What MRGService#checkIntegration found.
 */
public interface MRGSIntegrationCheckResult {
    enum Status {
        SUCCESS,
        WARNING,
        FAILED
    }

    Status getStatus();

    String getMessage();
}
