/*
 * Holds the app id, the secret and the current session, and reads package details from the app
 * context, giving null when there is no context or package. startSession and endSession keep
 * running totals in user defaults: the number of sessions and their summed length.
 * registerApplication gathers these and DeviceImpl's data into one JSON object, sends it through
 * the service API and marks each step in SelfDiagnostics. If startSession has not run, sessionId
 * is null and the run goes without a "sessionId" key, since JSONObject.put with null removes the
 * key.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.utils.ContextExtKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's ids and sessions; registerApplication reports a run of the app to the server.
 */
public final class MRGSApplicationImpl extends MRGSApplication {
    private volatile String appId;
    private volatile String appSecret;
    private volatile String sessionId;
    /**
     * 0 means no open session. endSession checks it, so a second stop, or a stop without a start,
     * adds nothing.
     */
    private volatile long sessionStart;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPackageName() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getPackageName() : null;
    }

    @Override
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : null;
    }

    @Override
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        if (info == null) {
            return null;
        }
        // From API 28 (P) the long version code is used, older systems give the int versionCode; a
        // versionCode of 1042 gives "1042".
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    private PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            // A missing package gives null to every caller instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getInstallerAppPackage() {
        Context context = MRGService.getAppContext();
        return context != null ? ContextExtKt.getInstallerPackageName(context) : null;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * A session runs from the app's start to its stop; each start counts in "MRGSSessions".
     */
    public void startSession() {
        sessionId = MRGS.generateUniqueId();
        sessionStart = MRGS.timeUnix();
        // The count is stored in user defaults and survives restarts: after two earlier starts,
        // this one stores 3.
        MRGS.setUserDefaults("MRGSSessions", MRGS.getUserDefaults("MRGSSessions", 0) + 1);
    }

    public void endSession() {
        if (sessionStart > 0) {
            // Measured in the units of MRGS.timeUnix: a start at 1000 and an end at 1300 add 300
            // to "MRGSSessionsTime".
            long length = MRGS.timeUnix() - sessionStart;
            MRGS.setUserDefaults("MRGSSessionsTime", MRGS.getUserDefaults("MRGSSessionsTime", 0L) + length);
            MRGSLog.d("MRGS session " + sessionId + " lasted " + length + " s");
            sessionStart = 0;
        }
    }

    /**
     * Blocking (call it off the main thread): sends the application run; true when the server took it.
     */
    public boolean registerApplication() {
        SelfDiagnostics.core.onApplicationRunCalled();
        MRGServiceApi api = TransferManager.serviceApi();
        // Without a service API nothing is sent, and the false result can't be told apart from a
        // refused run.
        if (api == null) {
            return false;
        }
        // getDeviceId and getHwMemoryUse exist only on DeviceImpl. Any other device instance would
        // throw ClassCastException here, outside the try.
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        try {
            // putOpt skips null values, so optional fields are absent rather than null. With no
            // stored OpenUDID the run has no "deviceId" key, which the check below reads.
            JSONObject run = new JSONObject()
                    .put("sessionId", sessionId)
                    .put("sessions", MRGS.getUserDefaults("MRGSSessions", 0))
                    .put("platform", "Android")
                    .put("systemVersion", device.getSystemVersion())
                    .put("country", device.getCountry())
                    .put("language", device.getLanguage())
                    .put("hwMemoryUse", device.getHwMemoryUse())
                    .putOpt("deviceId", device.getDeviceId())
                    .putOpt("userId", MRGSUsers.getInstance().getCurrentUserId())
                    .putOpt("appVersion", getApplicationVersion())
                    .putOpt("appBuild", getApplicationBuild())
                    .putOpt("installerSource", getInstallerAppPackage())
                    .putOpt("utmSource", MRGS.getUserDefaults("MRGSUtmSource", null))
                    .putOpt("ageGateLegalStatus", MRGS.getAgeGateLegalStatus());
            if (run.has("deviceId")) {
                SelfDiagnostics.core.onApplicationRunWithDeviceIdCalled();
            }
            SelfDiagnostics.core.onApplicationRunRequestCalled();
            // Blocks until the API answers; its result is returned as is after being counted in
            // SelfDiagnostics.
            boolean success = api.applicationRun(run);
            if (success) {
                SelfDiagnostics.core.onApplicationRunResponseSuccess();
            } else {
                SelfDiagnostics.core.onApplicationRunResponseFailed(null);
            }
            return success;
        } catch (JSONException e) {
            MRGSLog.error("MRGSApplication couldn't write the run", e);
            return false;
        }
    }
}
