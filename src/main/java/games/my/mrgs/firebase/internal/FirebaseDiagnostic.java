package games.my.mrgs.firebase.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Integration state of the Firebase module; MRGSFirebaseModule marks it enabled once its init
 * has fully run.
 */
@Keep
public final class FirebaseDiagnostic extends DiagnosticInfo {

    private volatile boolean isEnabled = false;

    private FirebaseDiagnostic() {
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSFirebase{\n" +
                "\tisEnabled: " + isEnabled + "\n" +
                '}';
    }
}
