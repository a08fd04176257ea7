/*
 * Keeps the modules whose init returned true. It sends the core's lifecycle and ad events to those
 * that extend MRGSLifecycleModule, and finds providers among them by interface. initModules must
 * run before the rest: until then the list is empty, so events reach nobody and the lookups return
 * null. Reads of the list are synchronized, and the event methods loop over a fresh copy without
 * holding the lock.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.firebase.FirebaseProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the modules of MRGSModules that are in the build (their classes are package-private, so
 * reflection opens their constructors) and hands them the core's events.
 */
public final class MRGSModulesManager {
    /**
     * Guarded by this. Only initModules adds to it and nothing removes from it.
     */
    private final List<MRGSModule> modules = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public synchronized void initModules(MRGService service, MRGServiceParams params, Map modulesParams, Map<String, JSONObject> xmlParams) {
        for (MRGSModules description : MRGSModules.values()) {
            // Any result that is not an MRGSModule, null included, is treated as a module missing
            // from the build and skipped.
            Object instance = MRGSReflection.newInstance(description.className);
            if (!(instance instanceof MRGSModule)) {
                MRGSLog.d("MRGS module " + description.moduleName + " is not in the build");
                continue;
            }
            MRGSModule module = (MRGSModule) instance;
            try {
                // A module that returns false or throws stays off the list, so it gets no events
                // and no lookup finds it.
                if (module.init(service, params, modulesParams, xmlParams)) {
                    modules.add(module);
                    MRGSLog.d("MRGS module " + module.getName() + " " + module.getVersionString() + " initialized");
                } else {
                    MRGSLog.warning("MRGS module " + module.getName() + " was not initialized");
                }
            } catch (RuntimeException e) {
                // When MRGSReflection.THROW_EXCEPTIONS is set, the exception is rethrown, which
                // ends the loop and leaves the later modules uninitialized. Otherwise it is logged
                // and the next module is tried.
                if (MRGSReflection.THROW_EXCEPTIONS) {
                    throw e;
                }
                MRGSLog.error("MRGS module " + description.moduleName + " failed to initialize", e);
            }
        }
    }

    public synchronized List<MRGSModule> getModules() {
        // A snapshot: callers can't modify it, and later additions don't show in it.
        return Collections.unmodifiableList(new ArrayList<>(modules));
    }

    private synchronized List<MRGSLifecycleModule> lifecycleModules() {
        // Built under the lock, so the event loops run without it and a module called back can't
        // change the list being iterated.
        List<MRGSLifecycleModule> result = new ArrayList<>();
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                result.add((MRGSLifecycleModule) module);
            }
        }
        return result;
    }

    /**
     * The first match in init order wins; with no match the result is null.
     */
    private synchronized <T> T find(Class<T> type) {
        for (MRGSModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * Modules are called in list order; an exception from one propagates and skips those after it.
     * The same holds for each event method below.
     */
    public void onAppStart(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAppStart(activity);
        }
    }

    public void onStart(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onStop(activity);
        }
    }

    public void onAppStop(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAppStop(activity);
        }
    }

    public void onConfigUpdated(MRGSConfig config) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onConfigUpdated(config);
        }
    }

    public void onSetCustomerUserId(String customerUserId) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onSetCustomerUserId(customerUserId);
        }
    }

    public void onNotificationClick(MRGSMap payload) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onNotificationClick(payload);
        }
    }

    public void onAdLoaded(double revenue, String network, String adType) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAdLoaded(revenue, network, adType);
        }
    }

    public void onAdOpen(String adType) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAdOpen(adType);
        }
    }

    public MobTrackingBridge getMobTrackingBridge() {
        return find(MobTrackingBridge.class);
    }

    public AppsFlyerProvider getAppsFlyerProvider() {
        return find(AppsFlyerProvider.class);
    }

    public FirebaseProvider getFirebaseProvider() {
        return find(FirebaseProvider.class);
    }

    /**
     * Null without an AppsFlyer module.
     */
    public String getAppsFlyerId(Context context) {
        AppsFlyerProvider provider = getAppsFlyerProvider();
        // A null context also gives null, without asking the provider.
        return provider != null && context != null ? provider.getAppsFlyerId(context) : null;
    }
}
