/*
 * Registers the UMP part as an SDK lifecycle module that reports its name, build and version
 * strings. init only requests diagnostic info for UmpDiagnosticInfo and always reports success. On
 * every activity start, it switches the MetricBuffer of the shared UmpConsentImpl to immediate
 * sending and starts an asynchronous flush.
 */
package games.my.mrgs.ump.internal;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ump.MRGSUmp;

import java.util.Map;

import org.json.JSONObject;

@Keep
final class MRGSUmpModule extends MRGSLifecycleModule {

    public MRGSUmpModule() {
    }

    @NonNull
    @Override
    public final String getName() {
        return MRGSModules.UMP.moduleName;
    }

    @Override
    public final String getBuild() {
        return String.valueOf(11442);
    }

    @NonNull
    @Override
    public final String getVersion() {
        return "6.38.3";
    }

    @NonNull
    @Override
    public final String getVersionString() {
        // Version and build are joined with a colon, as in "6.38.3:11442".
        return getVersion() + ':' + getBuild();
    }

    @Override
    public final boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams, Map<String, JSONObject> xmlParams) {
        // The returned info is discarded; the call is made only for its effect.
        MRGSIntegrationCheck.getDiagnosticInfo(UmpDiagnosticInfo.class);
        return true;
    }

    @Override
    public final void onStart(Activity activity) {
        // The cast holds because MRGSUmp.getInstance only ever creates a UmpConsentImpl.
        MetricBuffer eventLogger = ((UmpConsentImpl) MRGSUmp.getInstance()).getEventLogger();
        // The flag is set before the flush is started.
        eventLogger.sendImmediately = true;
        eventLogger.flushAsync();
    }
}
