/*
 * Core of the service, held as a singleton. The static service entry points take options from an
 * XML asset config or from passed params. serviceInternal then runs once to set up logging,
 * storage, server time, identifiers, modules, the main-thread handler, the transfer managers and
 * remote config, and hooks the app lifecycle. Lifecycle callbacks then start and end sessions,
 * start and stop modules, and pause or resume uploads. Upload results arrive through
 * uploadFinished and uploadFailed, which notify delegates registered per action name and pass
 * server data and promo banners to the caller's delegate on the main thread. Remote config updates
 * reach the modules and decide whether automatic purchase tracking runs.
 */
package games.my.mrgs.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.store.CountryStoreProvider;
import games.my.mrgs.internal.store.StoreManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Acts as the upload delegate for MRGSTransferManager and as a listener for remote config updates.
 * Callers reach it by casting getInstance().
 */
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Values for Message.arg1 that tell the main-thread handler which serverDataDelegate callback
     * to invoke.
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";
    /**
     * 15 * 1000 = 15000 ms wait before the first purchase tracker update. A config update that
     * arrives sooner cancels this wait and runs the update at once.
     */
    private static final long DELAY_POSTPONE_AUTOTRACKER_UPDATE = 15 * 1000; // 15 sec

    private final MRGSHostImpl mHost = new MRGSHostImpl();
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Maps an action name such as "config" to the delegates told about uploads carrying that
     * action. It changes only inside the synchronized register and unregister methods.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<>();
    /**
     * Bound to the main looper by initHandler and null until serviceInternal reaches that step.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = null;

    /**
     * A null context only logs an error and keeps the previous value. An Application is stored as
     * is; any other context is replaced by its application context, so the singleton does not hold
     * an Activity.
     */
    public static void setAppContext(Context appContext) {

        if (null == appContext) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        Context applicationContext;
        MRGServiceImpl mrgs = (MRGServiceImpl) getInstance();
        if (appContext instanceof Application) {
            applicationContext = appContext;
        } else {
            applicationContext = appContext.getApplicationContext();
        }
        mrgs.context = applicationContext;
    }

    /**
     * Set by setAppContext or by serviceInternal; checkReferrer queues nothing while it is null.
     */
    private Context context;

    private MRGSLogger logger;
    private StoreManager storeManager;
    private ServerTimeManager serverTimeManager;

    /**
     * initCalled turns true at the start of serviceInternal, while isInitialized turns true only
     * at its end. An exception in between leaves the service marked as called but not initialized.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    /**
     * Set from options, and later switched on (never off) by a server response whose isTest is
     * "1".
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;

    // Tracker
    private String utmSource = null;

    /**
     * Stays true until the first failed registration. compareAndSet lets exactly one failure, even
     * across threads, take the clean-start metric variant.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);

    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    // InAppPurchaseTracker
    private InAppPurchaseTracker inAppPurchaseTracker;
    /**
     * Delayed runnable still pending on the handler; it is nulled by updateInAppPurchaseTracker
     * once the update runs by delay or by config update.
     */
    @Nullable
    private Runnable postponeInAppPurchaseTrackerUpdate = null;

    /**
     * Checks the arguments, then loads the XML config from assets into the default settings using
     * the given id and secret. If the config cannot be read it throws IllegalArgumentException;
     * otherwise it continues with the loaded options and no module params.
     */
    public static void service(@NonNull Context appContext, @NonNull String appId, @NonNull String appSecret, @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {

        Preconditions.checkNotNull(appContext, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();
        boolean settingsSaved = settings.readXmlConfig(appContext, appId, appSecret);
        if (!settingsSaved) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \n" +
                    "Make sure you put your xml config in root assets folder or use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); to initialise MRGService through code. \n" +
                    "Learn more: https://mrgs.my.games/Doc/ru/install/android/#2-");
        }

        service(appContext, settings.getOptions(), Collections.emptyList(), serverDataDelegate);
    }

    /**
     * Synchronized on the class, while serviceInternal is synchronized on the instance, so
     * concurrent service calls are serialized.
     */
    public static synchronized void service(@NonNull Context appContext, @NonNull MRGServiceParams options, @NonNull List<MRGSModuleParams> moduleOptions, @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {

        Preconditions.checkNotNull(appContext, "context cannot be null");
        Preconditions.checkNotNull(options, "MRGServiceParams cannot be null");

        MRGServiceImpl mrgs = (MRGServiceImpl) getInstance();
        mrgs.serviceInternal(appContext, options, moduleOptions, serverDataDelegate);
    }

    @Override
    public void setHost(String host) {
        mHost.setHost(host);
    }

    /**
     * The order of steps matters: options and identifiers are set before modules start, the
     * handler exists before anything posts to it, and remote config is requested last so listeners
     * are already in place.
     */
    private synchronized void serviceInternal(Context appContext, MRGServiceParams options, List<MRGSModuleParams> moduleOptions, MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {

        // A repeated call only warns and reports to the integration check; it neither
        // reinitializes nor replaces serverDataDelegate.
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }
        initCalled = true;
        SelfDiagnostics.core.onCoreInitializationCalled();

        long currentTime = System.currentTimeMillis();

        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().setApplicationId(appContext.getPackageName());
        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();

        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.38.3", 11442));

        // The application context is used here, so an Activity passed in is not kept.
        context = appContext.getApplicationContext();
        this.serverDataDelegate = serverDataDelegate;

        // MRGSLogger impl
        logger = MRGSFileLogger.newInstance(context);

        // StoreManager
        storeManager = new StoreManager(context);

        // ServerTimeManager
        serverTimeManager = ServerTimeManager.getInstance(context);

        // MRGSLogImpl
        MRGSLogImpl.getInstance().setLogger(logger);

        // MRGSApplication
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(options.getAppId());
        application.setAppSecret(options.getAppSecret());

        // Settings keep a copy of the options and are saved, so later readers such as
        // checkIntegration see these values rather than the caller's object.
        MRGSSettings settings = MRGSSettings.getDefault();
        settings.setOptions(options.copy());
        settings.setExtSdkOptions(moduleOptions);
        settings.saveSettings(context);

        // Run before modules start so that debug-dependent flags such as
        // MRGSReflection.THROW_EXCEPTIONS are already set.
        updateOptions(options);

        MRGSPlatform platform = options.getPlatform();

        boolean isAnonymizationEnabled = options.isUserAnonymizationEnabled();
        // The anonymization flag is set globally before the identifier wrappers and OpenUDID are
        // configured, so all of them apply the same setting.
        DeviceUtils.isAnonymizationEnabled = isAnonymizationEnabled;
        AdvertisingIdClientWrapper.init(platform, isAnonymizationEnabled);
        VendorIdClientWrapper.init(platform, isAnonymizationEnabled);
        OpenUDID.getInstance().setPlatform(platform);
        OpenUDID.getInstance().setAnonymizationEnabled(isAnonymizationEnabled);

        Map modulesParams = settings.getExtSdkOptions();
        Map<String, JSONObject> xmlParams = settings.getXmlParams();
        // Modules receive the saved options copy together with the module params and the
        // per-module XML params read from settings.
        moduleManager.initModules(this, settings.getOptions(), modulesParams, xmlParams);

        // Must come before the purchase tracker posts its delayed update and before any upload
        // result posts a message.
        initHandler();

        MRGSCrashReports.subscribe(Thread.currentThread());
        MetricsCenter.getInstance().register(this);

        MRGSLog.d("initialization MRGService!");

        // check current SDK version
        checkMRGServiceDependencies();

        // Start data upload
        MRGSTransferManager.run(logger, this);
        // Both transfer managers start sending; MRGSTransferManager reports results back through
        // uploadFinished and uploadFailed on this instance.
        TransferManager.run(this);

        // Check source
        trackSource(context);
        // trackSource and checkReferrer may each queue a Tracking action for immediate sending.
        checkReferrer();

        // Server data loading is enabled only when the caller supplied a delegate to receive it.
        if (null != serverDataDelegate) {
            MRGSServerData.getInstance().enable();
        }
        CountryStoreProvider.INSTANCE.initialize(context, platform);

        // The setting is read from the saved options copy rather than from the caller's object.
        if (settings.getOptions().isAutomaticPaymentTracking()) {
            String appId = options.getAppId();
            inAppPurchaseTracker = InAppPurchaseTracker
                    .create(context, appId, mHost, options.getPlatform());
            MRGSLog.d("MRGSInAppPurchaseTracker initialized: " + (inAppPurchaseTracker != null));
            if (inAppPurchaseTracker != null) {
                // The runnable is kept in a field so that updateInAppPurchaseTracker can cancel it
                // if a config update arrives first.
                postponeInAppPurchaseTrackerUpdate = this::updateInAppPurchaseTracker;
                handler.postDelayed(postponeInAppPurchaseTrackerUpdate, DELAY_POSTPONE_AUTOTRACKER_UPDATE);
            }
        }

        subscribeOnLifecycle();

        // Mob tracking is reported as enabled when the module manager exposes a bridge. Remote
        // config is registered both as a listener and as the delegate for "config" uploads before
        // updateConfig runs, so its response finds both in place.
        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        boolean mobTrackingEnabled = getMobTrackingBridge() != null;
        remoteConfig.setMobTrackingEnabled(mobTrackingEnabled);
        remoteConfig.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.updateConfig();

        // Reached only if no earlier step threw, which makes this the point where the public
        // isInitialized starts returning true.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();
        SelfDiagnostics.core.onCoreInitializationFinished();

        MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - currentTime) + " ms");
    }

    /**
     * Copies debug, crash-report, test-device and UTM source options into fields; called once,
     * from serviceInternal.
     */
    private void updateOptions(MRGServiceParams options) {
        MRGSLog.function();

        // MRGService params
        isDebuggable = options.isDebuggable();
        isCrashReportEnabled = options.isCrashReportEnabled();
        isTestDevice = options.isTestDevice();
        utmSource = options.getUtmSource();

        // MRGSReflection
        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    private void initHandler() {
        // Returns true only when a delegate exists, arg1 is a known type and obj is an MRGSMap;
        // any other message is left unhandled.
        handler = new Handler(Looper.getMainLooper(), message -> {
            if (null != serverDataDelegate) {
                int type = message.arg1;
                if (type == HANDLER_TYPE_SERVER_DATA && message.obj instanceof MRGSMap) {
                    MRGSMap body = (MRGSMap) message.obj;
                    serverDataDelegate.loadServerDataDidFinished(body);
                    return true;
                } else if (type == HANDLER_TYPE_SERVER_PROMOBANNER && message.obj instanceof MRGSMap) {
                    MRGSMap body = (MRGSMap) message.obj;
                    serverDataDelegate.loadPromoBannersDidFinished(body);
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Fails initialization with RuntimeException when the dependencies package reports a different
     * version.
     */
    private void checkMRGServiceDependencies() {
        String stringVersion = "6.38.3";
        if (!MRGSDependenciesChecker.hasSameVersion(stringVersion)) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Skips entirely once a Tracking upload with VENDOR set was confirmed OK. The source is
     * utmSource when it is non-empty; otherwise it is read from a string resource named after this
     * app's package inside another installed package.
     */
    private void trackSource(Context context) {

        boolean isSourceSent = MRGS.getUserDefaults("MRGSIsSourceSent", false);
        if (isSourceSent) {
            return;
        }

        String source = null;
        if (MRGSStringUtils.isNotEmpty(utmSource)) {
            source = utmSource;
        } else {
            try {
                // Throws NameNotFoundException when that package is not installed, which only
                // logs. getIdentifier returns 0 when no such resource exists, so only positive ids
                // are read.
                Context sourceAppContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);

                String currentPackageName = context.getPackageName();
                int packageNameResId = sourceAppContext.getResources().getIdentifier(currentPackageName, "string", sourceAppContext.getPackageName());
                if (packageNameResId > 0) {
                    source = sourceAppContext.getResources().getString(packageNameResId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.d(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }
        // The action is marked VENDOR so that uploadFinished sets MRGSIsSourceSent only after the
        // server accepts it. Until then, each new process sends the source again.
        if (source != null && source.length() > 0) {
            MRGSMap action = new MRGSMap();
            action.put("GET", new MRGSMap("action", "Tracking"));
            action.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
            action.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("VENDOR", true));
            MRGSTransferManager.addToSendingBuffer(action);

            MRGS.setUserDefaults("MRGSUtmSource", source);
            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    /**
     * Installs one listener that forwards the four lifecycle events to this instance's private
     * handlers.
     */
    private void subscribeOnLifecycle() {
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        watcher.setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onApplicationStarted(Activity activity) {
                MRGServiceImpl.this.onApplicationStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MRGServiceImpl.this.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MRGServiceImpl.this.onActivityPaused(activity);
            }

            @Override
            public void onApplicationStopped(Activity activity) {
                MRGServiceImpl.this.onApplicationStopped(activity);
            }
        });
    }

    /**
     * Resumes the store and both transfer managers, starts a session and notifies modules, then
     * registers the app off the main thread.
     */
    private void onApplicationStarted(Activity activity) {
        MRGSLog.d("App is starting");
        SelfDiagnostics.core.onAppStartCalled();
        MRGSLog.d("MRGService#onApplicationStarted called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStartCalled();
        long currentTime = System.currentTimeMillis();

        storeManager.onAppStarted();
        MRGSTransferManager.onResume();
        TransferManager.onResume();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();

        moduleManager.onAppStart(activity);

        // Registration runs in the background to keep the lifecycle callback off the network. It
        // waits for the OpenUDID (made here on a fresh install), so the first run carries it too.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> ThreadUtils.invokeInBackground(() -> {
            // The metric's last argument is 1 on success. On failure it is 3 for the first failure
            // since the process started and 2 for later ones; for example, two failures in a row
            // record 3 and then 2.
            if (application.registerApplication()) {
                MRGSMetrics.addMetric(-1, 1, 0, 1);
            } else {
                if (isCleanStart.compareAndSet(true, false)) {
                    MRGSMetrics.addMetric(-1, 1, 0, 3);
                } else {
                    MRGSMetrics.addMetric(-1, 1, 0, 2);
                }
            }
        }));

        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    /**
     * Resume and pause of any activity map to the module manager's per-activity onStart and
     * onStop.
     */
    private void onActivityResumed(Activity activity) {
        SelfDiagnostics.core.onActivityResumeCalled();
        MRGSLog.d("MRGService#onActivityResumed called: " + activity.getClass().getName());
        long currentTime = System.currentTimeMillis();
        moduleManager.onStart(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    private void onActivityPaused(Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());
        long currentTime = System.currentTimeMillis();
        moduleManager.onStop(activity);
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    /**
     * Records memory use and ends the session before modules stop, then flushes events and pauses
     * the transfer managers.
     */
    private void onApplicationStopped(Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d("MRGService#onApplicationStopped called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStopCalled();
        long currentTime = System.currentTimeMillis();

        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        device.updateHwMemoryUse();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.endSession();

        moduleManager.onAppStop(activity);

        // Events tracked since the last flush go out while the transfer managers still send.
        Tracker.getInstance().flush();
        MRGSTransferManager.onPause();
        TransferManager.onPause();

        // The store's stop work runs on a background thread, so it may still be running after this
        // callback returns.
        ThreadUtils.invokeInBackground(() -> storeManager.onAppStopped());

        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    public Context getContext() {
        return context;
    }

    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Returns 0 before initialization; otherwise the manager's long time is cast to int.
     */
    @Override
    public int getServerTime() {
        return serverTimeManager != null ? (int)serverTimeManager.getServerTime() : 0;
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return ActivityLifecycleWatcher.getInstance().getCurrentActivity();
    }

    @Override
    public boolean isAppActive() {
        return ActivityLifecycleWatcher.getInstance().isApplicationActive();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    /**
     * Before initialization it logs an error and passes a FAILED result to completion, if one was
     * given. After initialization it checks the saved options together with the module manager.
     */
    @Override
    public void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> completion) {

        if (!isInitialized()) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (completion != null) {
                MRGSIntegrationCheckResult result = IntegrationCheckResult
                        .newInstance(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised");
                completion.accept(result);
            }
            return;
        }

        MRGServiceParams options = MRGSSettings
                .getDefault()
                .getOptions();

        MRGSIntegrationCheck
                .getInstance()
                .checkIntegration(options, moduleManager, completion);
    }

    @Override
    public void setOnStatEventListener(@Nullable BiConsumer<String, Map<String, Object>> listener) {
        MRGSLog.d("#setOnStatEventListener: " + listener);
        Tracker.getInstance().setOnStatEventListener(listener);
    }

    /**
     * Creates the list on first use for an action and adds a delegate only if no equal one is
     * already present.
     */
    public synchronized void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = transferManagerDelegates.get(action);
        if (list == null) {
            list = new LinkedList<>();
        }
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
        transferManagerDelegates.put(action, list);
    }

    /**
     * Leaves an empty list in the map after its last delegate is removed.
     */
    public synchronized void unregisterTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = transferManagerDelegates.get(action);
        if (list != null) {
            list.remove(delegate);
        }
    }

    /**
     * Responses that fail to parse or lack an "action" key are ignored. Delegates registered for
     * that action are notified before server time, tracking flags and data dispatch are handled.
     */
    @Override
    public void uploadFinished(String data, MRGSMap action) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + data);

        // Parsing
        MRGSMap body = MRGSJson.mapWithString(data);
        if (null != body && null != body.valueForKey("action")) {
            // Check isTest parameter
            if (body.containsKey("isTest")) {
                String isTest = (String) body.get("isTest");
                isDebuggable = isDebuggable || "1".equals(isTest);

                // Logger
                if (logger != null) {
                    logger.setSendingEnabled("1".equals(isTest));
                }
            }

            String actionName = body.valueForKey("action").toString();

            callUploadFinishedOnDelegates(data, action, actionName);

            // Parse currentTime
            if (body.containsKey("currentTime")) {
                // currentTime is parsed as a long and stored by the server time manager, which
                // getServerTime then reads.
                long currentServerTime = Long.parseLong(body.valueForKey("currentTime").toString());
                serverTimeManager.setServerTime(currentServerTime);
            }

            // Tracking request was accepted by the server
            if (actionName.equals("Tracking") && body.containsKey("response") && body.get("response").equals("OK")) {
                // Mark as successful sending refer
                MRGSBroadcastReceiver.removeReferralParams();
                MRGS.setUserDefaults("MRGSIsRefferChecked", true);

                // Mark as successful sending source
                Object vendor = action.getFromPath("SENDING_PARAMS", "VENDOR");
                boolean isVendor = vendor != null ? (boolean) vendor : false;
                if (isVendor) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                }
            }

            // A response with errorText is logged and stops here, after delegates were already
            // notified, so no ServerData or PromoBanners dispatch occurs.
            Object errorText = body.valueForKey("errorText");
            if (null != errorText) {
                MRGSLog.d("action = " + actionName);
                MRGSLog.d("errorText = " + errorText);
                return;
            }

            // Takes response.client and posts it to the main-thread handler. A missing delegate
            // logs an error, and a missing client sends nothing.
            if (actionName.equals("ServerData")) {
                if (null == body) {
                    return;
                }
                MRGSMap response = (MRGSMap) body.valueForKey("response");
                if (null == response) {
                    return;
                }
                MRGSMap client = (MRGSMap) response.valueForKey("client");
                if (null == serverDataDelegate) {
                    MRGSLog.error("_loadDelegate is null");
                    return;
                }

                if (null != client) {
                    // Sending through the handler makes loadServerDataDidFinished run on the main
                    // thread rather than on the upload thread.
                    Message message = new Message();
                    message.arg1 = HANDLER_TYPE_SERVER_DATA;
                    message.obj = client;
                    handler.sendMessage(message);
                }
            } else if (actionName.equals("PromoBanners")) {
                if (null != serverDataDelegate) {
                    MRGSMap response = (MRGSMap) body.valueForKey("response");
                    if (null == response) {
                        return;
                    }
                    MRGSMap client = (MRGSMap) response.valueForKey("client");

                    if (null != client) {
                        Message message = new Message();
                        message.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                        message.obj = client;
                        handler.sendMessage(message);
                    }
                } else {
                    MRGSLog.error("_loadDelegate is null");
                }
            }
        }
    }

    /**
     * Iterates over a copy so that a delegate can unregister itself during its callback without
     * breaking the loop.
     */
    private void callUploadFinishedOnDelegates(String data, MRGSMap action, String actionName) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegateList = transferManagerDelegates.get(actionName);
        if (delegateList != null) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> callDelegates = new ArrayList<>(delegateList);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : callDelegates) {
                delegate.uploadFinished(data, action);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap action, String error, MRGSMap params, String actionName) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegateList = transferManagerDelegates.get(actionName);
        if (delegateList != null) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> callDelegates = new ArrayList<>(delegateList);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : callDelegates) {
                delegate.uploadFailed(action, error, params);
            }
        }
    }

    /**
     * The action name comes from the queued action's params.GET.action, not from a server body.
     * Without params or GET, no delegate is notified.
     */
    @Override
    public void uploadFailed(MRGSMap action, String error, MRGSMap params) {
        MRGSLog.error("uploadFailed error = " + error);
        if (null != action) {
            MRGSMap body = (MRGSMap) action.valueForKey("params");
            MRGSMap getParams;

            if (body != null) {
                getParams = (MRGSMap) body.valueForKey("GET");
                if (getParams != null) {
                    String actionName = (String) getParams.valueForKey("action");
                    MRGSLog.error("action = " + actionName + " uploadFailed error = " + error);
                    callUploadFailedOnDelegates(action, error, params, actionName);
                }
            }
        }
    }

    /**
     * Modules see the new config first; the purchase tracker is then started or stopped from the
     * latest config.
     */
    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        moduleManager.onConfigUpdated(config);
        updateInAppPurchaseTracker();
    }

    /**
     * Listeners are called on a copy but while the list lock is held, so registering or
     * unregistering from another thread waits until every callback returns.
     */
    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)", activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (resultListeners) {
            List<OnActivityResultListener> listeners = new ArrayList<>(resultListeners);
            for (OnActivityResultListener listener : listeners) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * A null or already-registered listener is ignored.
     */
    public void registerResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            if (null != listener && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    public void unregisterResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.remove(listener);
        }
    }

    /**
     * Returns true only when stored referral params exist and a Tracking action was queued. A
     * "_mrgs_removed" key, missing params or a null context return false.
     */
    public boolean checkReferrer() {
        if (null != context) {
            Map<String, String> referrerParams = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap trackingValues = new MRGSMap();
            trackingValues.putAll(referrerParams);
            if (trackingValues.size() > 0) {
                if (trackingValues.containsKey("_mrgs_removed")) {
                    return false;
                }
                MRGSMap action = new MRGSMap();
                action.put("GET", new MRGSMap("action", "Tracking"));
                action.put("POST", new MRGSMap("tracking", trackingValues));
                action.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));

                MRGSTransferManager.addToSendingBuffer(action);
                return true;
            }
        }
        return false;
    }

    /**
     * Cookies are keyed by their index as strings; for example ["a","b"] becomes
     * {"0":"a","1":"b"}. The action is queued for immediate, secure sending.
     */
    public void mmCookieSendInertanl(String[] cookies) {

        MRGSMap cookie = new MRGSMap();
        for (int i = 0; i < cookies.length; i++) {
            cookie.addObject("" + i, cookies[i]);
        }

        MRGSMap action = new MRGSMap();
        action.put("GET", new MRGSMap("action", "mmCookieSend"));
        action.put("POST", new MRGSMap("cookie", cookie));

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        action.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(action);
    }

    /**
     * This method and the ones below forward to the module manager, which decides which modules
     * handle each call.
     */
    public void setCustomerUserId(String customerUserId) {
        moduleManager.onSetCustomerUserId(customerUserId);
    }

    public String getAppsFlyerId() {
        return moduleManager.getAppsFlyerId(context);
    }

    MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    public void onNotificationClicked(MRGSMap notificationPayload) {
        moduleManager.onNotificationClick(notificationPayload);
    }

    AppsFlyerProvider getAppsFlyerProvider() {
        return moduleManager.getAppsFlyerProvider();
    }

    FirebaseProvider getFirebaseProvider() {
        return moduleManager.getFirebaseProvider();
    }

    public void onAdLoaded(double revenue, String network, String adType) {
        moduleManager.onAdLoaded(revenue, network, adType);
    }

    public void onAdOpen(String type) {
        moduleManager.onAdOpen(type);
    }

    /**
     * The double-checked cancel removes the pending delayed runnable at most once, whether this
     * runs from the delay or from a config update. With no latest config, tracking starts; it
     * stops only when the config disables auto tracking.
     */
    private void updateInAppPurchaseTracker() {
        if (postponeInAppPurchaseTrackerUpdate != null) {
            synchronized (this) {
                if (postponeInAppPurchaseTrackerUpdate != null) {
                    handler.removeCallbacks(postponeInAppPurchaseTrackerUpdate);
                    postponeInAppPurchaseTrackerUpdate = null;
                }
            }
        }

        if (inAppPurchaseTracker != null) {
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            if (config != null && config.isAutoTrackingDisabled()) {
                inAppPurchaseTracker.stopTracking();
            } else {
                inAppPurchaseTracker.startTracking();
            }
        }
    }

}
