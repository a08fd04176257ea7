package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * What a module reports to MRGService#checkIntegration; one instance per class
 * (MRGSIntegrationCheck.getDiagnosticInfo).
 */
public abstract class DiagnosticInfo {
    @NonNull
    public abstract String getIntegrationResult();
}
