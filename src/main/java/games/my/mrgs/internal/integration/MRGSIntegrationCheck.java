/*
 * Collects flags about how the SDK was set up and turns them into a report with a status. The
 * SDK's lifecycle calls the synchronized setters on the singleton, and modules register their
 * DiagnosticInfo objects through the static getDiagnosticInfo. checkIntegration takes a snapshot
 * of both, then appends each loaded module's name and version and each diagnostic's text. It then
 * chooses FAILED, WARNING or SUCCESS, logs the result and passes it to the optional callback.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notes how the SDK was started and reports it on MRGService#checkIntegration: FAILED when the
 * start did not finish, WARNING when it was called twice or the app's start was never seen.
 */
public final class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();
    /**
     * Keyed by class and kept in insertion order, so the report lists diagnostics in the order
     * modules first asked for them. The map is guarded by the class monitor, which the static
     * synchronized method holds.
     */
    private static final Map<Class<?>, DiagnosticInfo> diagnostics = new LinkedHashMap<>();

    private String applicationId;
    private boolean startedInitialization;
    private boolean initialized;
    private boolean calledMoreThanOnce;
    private boolean startCalled;
    private boolean stopCalled;

    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    /**
     * The one instance of a module's DiagnosticInfo class, made through its private constructor.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> type) {
        // A missing or failing no-argument constructor becomes an IllegalStateException. Nothing
        // is stored in that case, so the next call tries again.
        DiagnosticInfo info = diagnostics.get(type);
        if (info == null) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                info = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Couldn't create " + type.getName(), e);
            }
            diagnostics.put(type, info);
        }
        return (T) info;
    }

    public synchronized void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public synchronized void mrgsStartedInitialization() {
        startedInitialization = true;
    }

    public synchronized void mrgsInitialized() {
        initialized = true;
    }

    public synchronized void initializationMethodCalledMoreThanOnce() {
        calledMoreThanOnce = true;
    }

    public synchronized void onStartCalled() {
        startCalled = true;
    }

    public synchronized void onStopCalled() {
        stopCalled = true;
    }

    public void checkIntegration(MRGServiceParams options, MRGSModulesManager modulesManager, @Nullable Consumer<MRGSIntegrationCheckResult> completion) {
        StringBuilder report = new StringBuilder();
        MRGSIntegrationCheckResult.Status status;
        List<DiagnosticInfo> infos;
        // The map is copied under the class monitor and the flags are read under the instance
        // monitor, which are two separate locks. getIntegrationResult then runs outside both of
        // them.
        synchronized (MRGSIntegrationCheck.class) {
            infos = new ArrayList<>(diagnostics.values());
        }
        synchronized (this) {
            report.append("MRGService{\n")
                    .append("\tapplicationId: ").append(applicationId).append('\n')
                    .append("\tappId: ").append(options != null ? options.getAppId() : null).append('\n')
                    .append("\tplatform: ").append(options != null ? options.getPlatform() : null).append('\n')
                    .append("\tinitialization started: ").append(startedInitialization).append('\n')
                    .append("\tinitialized: ").append(initialized).append('\n')
                    .append("\tinitialization called more than once: ").append(calledMoreThanOnce).append('\n')
                    .append("\tapp start seen: ").append(startCalled).append('\n')
                    .append("\tapp stop seen: ").append(stopCalled).append('\n')
                    .append("}\n");
            // Order matters: unfinished initialization is FAILED whatever the other flags say.
            // WARNING needs a finished initialization plus either a repeated init call or no app
            // start seen. stopCalled never changes the status. Example: initialized and
            // startCalled true with calledMoreThanOnce false gives SUCCESS.
            if (!initialized) {
                status = MRGSIntegrationCheckResult.Status.FAILED;
            } else if (calledMoreThanOnce || !startCalled) {
                status = MRGSIntegrationCheckResult.Status.WARNING;
            } else {
                status = MRGSIntegrationCheckResult.Status.SUCCESS;
            }
        }
        for (MRGSModule module : modulesManager.getModules()) {
            report.append(module.getName()).append(' ').append(module.getVersionString()).append('\n');
        }
        for (DiagnosticInfo info : infos) {
            report.append(info.getIntegrationResult()).append('\n');
        }
        MRGSIntegrationCheckResult result = IntegrationCheckResult.newInstance(status, report.toString());
        MRGSLog.d("MRGService#checkIntegration: " + result);
        // The callback runs on the calling thread, after the result has been logged.
        if (completion != null) {
            completion.accept(result);
        }
    }
}
