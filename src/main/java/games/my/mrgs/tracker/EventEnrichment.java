/*
 * Adds device, user, session, app and SDK fields to a tracker event's JSON and hands the object to
 * a consumer. All of this runs inside the OpenUDID callback, so the consumer gets the event only
 * after the device id is known. A JSONException stops the work before the consumer is reached, and
 * the event is only logged.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class EventEnrichment {
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";

    /**
     * Fills the given object in place and passes that same instance to the consumer; existing
     * values under these keys are overwritten. With org.json, a null value removes the key instead
     * of storing null.
     */
    public static void enrich(JSONObject object, Consumer<JSONObject> consumer) {
        MRGSDevice.getInstance().getOpenUDID(openUdid -> {
            try {
                object.put(KEY_DEVICE_ID, openUdid);
                // Casts to MRGSApplicationImpl because the session id is read through that type.
                object.put(KEY_SESSION_ID, ((MRGSApplicationImpl)MRGSApplication.getInstance()).getSessionId());
                object.put(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
                object.put(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());

                object.put(KEY_IDFA, DeviceUtils.getAdvertisingId());
                object.put(KEY_IDFV, DeviceUtils.getVendorId());

                object.put(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
                object.put(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());

                object.put(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
                object.put(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
                object.put(KEY_EVENT_TIME, MRGS.timeUnix());

                object.put(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
                // The SDK version is a fixed literal, not read at run time.
                object.put(KEY_MRGS_SDK_VERSION, "6.38.3:11442");

                // The appsflyerId key is written only for a non-empty id, so events without one
                // have no such key.
                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    object.put("appsflyerId", appsFlyerId);
                }

                // Reached only if every put succeeded.
                consumer.accept(object);
            } catch (JSONException e) {
                // The consumer is skipped here, so the event is not passed on; the object may be
                // left partly filled.
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
