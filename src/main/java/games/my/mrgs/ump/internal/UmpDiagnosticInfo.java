package games.my.mrgs.ump.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@Keep
public final class UmpDiagnosticInfo extends DiagnosticInfo {

    /**
     * This class is private to construct. MRGSUmpModule passes only the class to
     * MRGSIntegrationCheck.getDiagnosticInfo.
     */
    private UmpDiagnosticInfo() {
    }

    /**
     * Reports a fixed integration state of the UMP module.<br/>
     * Does not analyze further configurations or actual availability of UMP module
     */
    @NonNull
    @Override
    public final String getIntegrationResult() {
        return "MRGSUmp{\n" +
                "\tisEnabled: true\n" +
                "\tisInitialized: false\n" +
                '}';
    }
}
