/*
 * Buffers action maps in a static list and sends each one as a form POST to api.php on one
 * background thread, reporting every reply or failure to the delegate. run, addToSendingBuffer and
 * onResume each change shared state under LOCK and then call send, which moves ready actions out
 * of the buffer. No action leaves the buffer until run has set a delegate. While paused, only
 * actions with SEND_NOW true leave, and the rest wait for onResume. A failed action is handed to
 * the delegate and is not put back in the buffer.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.logger.MRGSLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends the SDK's actions to the server's api.php. An action is a map: GET (query, with "action"),
 * POST (form body) and SENDING_PARAMS (SEND_NOW: send even while the app is in the background;
 * SECURE: signed with the app's secret). Replies and failures go to the delegate given to run.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String data, MRGSMap request);

        /**
         * @param request {"params": the request}
         */
        void uploadFailed(MRGSMap request, String error, MRGSMap params);
    }

    /**
     * Guards buffer, delegate, logger and active; no network work is done while holding it.
     */
    private static final Object LOCK = new Object();
    private static final List<MRGSMap> buffer = new LinkedList<>();
    /**
     * A single thread, so actions are sent one after another in the order send handed them over.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "MRGSTransferManager"));
    private static final RestClient client = new RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new HttpLoggingInterceptor())
            .build();

    private static MRGSTransferManagerDelegate delegate;
    private static MRGSLogger logger;
    private static boolean active = true;

    private MRGSTransferManager() {
    }

    /**
     * Setting the delegate first matters, because send returns early without one; the send call
     * then flushes anything buffered before run.
     */
    public static void run(MRGSLogger logger, MRGSTransferManagerDelegate delegate) {
        synchronized (LOCK) {
            MRGSTransferManager.logger = logger;
            MRGSTransferManager.delegate = delegate;
        }
        send();
    }

    public static void addToSendingBuffer(MRGSMap action) {
        synchronized (LOCK) {
            buffer.add(action);
        }
        send();
    }

    public static void onResume() {
        synchronized (LOCK) {
            active = true;
        }
        send();
    }

    /**
     * Until onResume only SEND_NOW actions are sent.
     */
    public static void onPause() {
        synchronized (LOCK) {
            active = false;
        }
    }

    /**
     * Ready actions are removed under LOCK and queued on the executor after the lock is released.
     * Example: while paused, with the buffer holding [A, B] and only B marked SEND_NOW true, B is
     * removed and sent and A stays in the buffer.
     */
    private static void send() {
        final List<MRGSMap> ready = new ArrayList<>();
        final MRGSTransferManagerDelegate target;
        synchronized (LOCK) {
            if (delegate == null) {
                return;
            }
            target = delegate;
            Iterator<MRGSMap> iterator = buffer.iterator();
            while (iterator.hasNext()) {
                MRGSMap action = iterator.next();
                // Boolean.TRUE.equals treats a missing or non-boolean SEND_NOW as false.
                if (active || Boolean.TRUE.equals(action.getFromPath("SENDING_PARAMS", "SEND_NOW"))) {
                    ready.add(action);
                    iterator.remove();
                }
            }
        }
        for (MRGSMap action : ready) {
            // target was captured under the lock, so a later run with another delegate does not
            // redirect actions already queued here.
            executor.execute(() -> sendAction(action, target));
        }
    }

    private static void sendAction(MRGSMap action, MRGSTransferManagerDelegate target) {
        // A new query map, so adding appId and hash does not touch the action's own GET map.
        MRGSMap get = new MRGSMap();
        Object getParams = action.get("GET");
        if (getParams instanceof MRGSMap) {
            get.putAll((MRGSMap) getParams);
        }
        get.put("appId", MRGSApplication.getInstance().getAppId());
        Object postParams = action.get("POST");
        String body = postParams instanceof MRGSMap ? MRGS.formatForHTTP((MRGSMap) postParams, null) : "";
        // The hash is the md5 of the encoded body text, then "&", then the app secret, and it
        // travels in the query next to appId.
        if (Boolean.TRUE.equals(action.getFromPath("SENDING_PARAMS", "SECURE"))) {
            String secret = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getAppSecret();
            get.put("hash", MRGS.md5(body + "&" + secret));
        }
        String error;
        try {
            // Action, appId and any hash go in the URL query; the POST fields go form-encoded in
            // the body.
            HttpRequest request = new HttpRequest.Builder()
                    .url(MRGService.getInstance().getHost().getMRGSHost() + "api.php?" + MRGS.formatForHTTP(get, null))
                    .post(HttpRequest.Body.create(MediaType.FORM_URLENCODED, body))
                    .build();
            HttpResponse response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                log("MRGSTransferManager " + get.get("action") + " sent");
                target.uploadFinished(response.body(), action);
                return;
            }
            // Non-2xx replies and thrown exceptions both end up as one error string, for example
            // "500 Internal Server Error".
            error = response.code() + " " + response.message();
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        log("MRGSTransferManager " + get.get("action") + " failed: " + error);
        // The delegate receives the action wrapped as {"params": action} and also the bare action.
        target.uploadFailed(new MRGSMap("params", action), error, action);
    }

    private static void log(String message) {
        MRGSLog.vp(message);
        // Read once into a local, so the null check and the call see the same logger even if run
        // replaces it meanwhile.
        MRGSLogger current = logger;
        if (current != null) {
            current.log(MRGSLogImpl.DEBUG, "MRGSTransferManager", message);
        }
    }
}
