/*
 * An immutable status-and-message pair that MRGSIntegrationCheck returns to callers as an
 * MRGSIntegrationCheckResult; instances come only from newInstance.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {
    private final Status status;
    private final String message;

    private IntegrationCheckResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static MRGSIntegrationCheckResult newInstance(Status status, String message) {
        return new IntegrationCheckResult(status, message);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        // checkIntegration logs this string, so the status comes before the multi-line report.
        return status + ": " + message;
    }
}
