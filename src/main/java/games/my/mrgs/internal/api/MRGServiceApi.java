/*
 * Turns SDK data into JSON bodies that always carry appId, and queues them on TransferManager as
 * POST requests, using the endpoint path as the action name. Events and metrics go as
 * non-persistent batches; custom purchases go as persistent requests, which are re-queued after a
 * failure. applicationRun differs: it builds its own client and sends synchronously on the calling
 * thread. A JSON writing error is logged and that request is dropped.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's JSON API: each call queues a POST to host + path on TransferManager.
 */
public final class MRGServiceApi {

    /**
     * Each call returns a new client; TransferManager keeps the one made at its first run, while
     * applicationRun makes a new one every time.
     */
    public static RestClient newClient() {
        return new RestClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new RetryRequestInterceptorV2())
                .addInterceptor(new HttpLoggingInterceptor())
                .build();
    }

    /**
     * Events of one endpoint, e.g. "event/custom/".
     */
    public void events(String endpoint, List<JSONObject> events) {
        post(endpoint, "events", new JSONArray(events), false);
    }

    public void metrics(List<MetricEvent> events) {
        // An event whose toJson fails is logged and left out while the rest are still sent; if
        // every event fails, an empty array is sent.
        JSONArray array = new JSONArray();
        for (MetricEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi couldn't write " + event, e);
            }
        }
        post("metrics/", "metrics", array, false);
    }

    /**
     * putOpt leaves out null optional fields such as productId or country; device.platform is
     * always "Android".
     */
    public void customPurchaseEvent(MRGSRevenue revenue, String userId, String openUDID, String country, String idfa, String idfv, String appsFlyerId, String productId) {
        try {
            JSONObject purchase = new JSONObject()
                    .put("amount", revenue.getAmount())
                    .put("currency", revenue.getCurrency())
                    .put("userId", userId)
                    .putOpt("productId", productId)
                    .put("device", new JSONObject()
                            .put("platform", "Android")
                            .putOpt("openUDID", openUDID)
                            .putOpt("country", country)
                            .putOpt("idfa", idfa)
                            .putOpt("idfv", idfv))
                    .putOpt("appsflyerId", appsFlyerId);
            // Persistent, so TransferManager re-queues a purchase that failed to send.
            post("purchase/custom/", "purchase", purchase, true);
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi couldn't write the purchase", e);
        }
    }

    /**
     * Application run: sent at once, blocking; true when the server answered OK.
     */
    public boolean applicationRun(JSONObject run) {
        try {
            JSONObject body = new JSONObject()
                    .put("appId", MRGSApplication.getInstance().getAppId())
                    .put("run", run);
            HttpRequest request = new HttpRequest.Builder()
                    .url(MRGService.getInstance().getHost().getMRGSHost() + "application/run/")
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                    .build();
            // Blocks the calling thread and bypasses TransferManager's queue, so it is sent even
            // while the app is paused.
            HttpResponse response = newClient().newCall(request).execute();
            String reply = response.body();
            // True only for a 2xx reply whose JSON has response "OK"; a body that is not JSON
            // throws and is caught, returning false.
            return response.isSuccessful() && reply != null
                    && "OK".equals(new JSONObject(reply).optString("response"));
        } catch (Exception e) {
            MRGSLog.error("MRGServiceApi application run failed", e);
            return false;
        }
    }

    private void post(String path, String key, Object value, boolean persistent) {
        try {
            JSONObject body = new JSONObject()
                    .put("appId", MRGSApplication.getInstance().getAppId())
                    .put(key, value);
            HttpRequest request = new HttpRequest.Builder()
                    .url(MRGService.getInstance().getHost().getMRGSHost() + path)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                    .persistent(persistent)
                    .build();
            // The path doubles as the action name that the delegate sees under GET.
            TransferManager.enqueue(path, request);
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi couldn't write " + path, e);
        }
    }
}
