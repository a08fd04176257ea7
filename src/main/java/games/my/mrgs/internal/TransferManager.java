/*
 * Queues prepared HttpRequests with an action name and sends them one at a time on a single
 * background thread, through a client created on the first run. run, enqueue and onResume change
 * state under LOCK and then call send. send does nothing while paused or before run; otherwise it
 * drains the whole queue. Each reply or failure reaches the delegate as an action map shaped like
 * MRGSTransferManager's, with the JSON body as POST. A failed persistent item is appended back to
 * the queue and is sent on the next send call, whether that comes from enqueue, run or onResume.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the requests of MRGServiceApi (events, metrics) one at a time while the app is in the
 * foreground; replies and failures go to the delegate given to run. A persistent request that
 * failed waits for the next onResume.
 */
public final class TransferManager {
    private static final Object LOCK = new Object();
    private static final List<Item> queue = new LinkedList<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "MRGSTransferManagerV2"));

    private static MRGServiceApi serviceApi;
    private static RestClient client;
    private static MRGSTransferManager.MRGSTransferManagerDelegate delegate;
    private static boolean active = true;

    private TransferManager() {
    }

    private static final class Item {
        final String action;
        final HttpRequest request;

        Item(String action, HttpRequest request) {
            this.action = action;
            this.request = request;
        }
    }

    public static void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        synchronized (LOCK) {
            TransferManager.delegate = delegate;
            // The client and API object are created only once; later runs only replace the
            // delegate.
            if (serviceApi == null) {
                client = MRGServiceApi.newClient();
                serviceApi = new MRGServiceApi();
            }
        }
        send();
    }

    /**
     * Null before run.
     */
    public static MRGServiceApi serviceApi() {
        synchronized (LOCK) {
            return serviceApi;
        }
    }

    public static void enqueue(String action, HttpRequest request) {
        synchronized (LOCK) {
            queue.add(new Item(action, request));
        }
        send();
    }

    public static void onResume() {
        synchronized (LOCK) {
            active = true;
        }
        send();
    }

    public static void onPause() {
        synchronized (LOCK) {
            active = false;
        }
    }

    private static void send() {
        List<Item> ready;
        synchronized (LOCK) {
            // Unlike MRGSTransferManager, nothing is sent while paused; a null client means run
            // has not been called yet.
            if (!active || client == null) {
                return;
            }
            // The queue is copied and then cleared, so items re-added by failing sends land in a
            // fresh queue and not in this batch.
            ready = new ArrayList<>(queue);
            queue.clear();
        }
        for (Item item : ready) {
            executor.execute(() -> sendItem(item));
        }
    }

    private static void sendItem(Item item) {
        // Shaped like MRGSTransferManager's action maps, so the same delegate type can read the
        // action under GET.
        MRGSMap action = new MRGSMap("GET", new MRGSMap("action", item.action));
        // The sent body goes along as POST, where the reply's delegates read what was asked.
        HttpRequest.Body body = item.request.body();
        MRGSMap post = body != null ? MRGSJson.mapWithString(new String(body.content, StandardCharsets.UTF_8)) : null;
        if (post != null) {
            action.put("POST", post);
        }
        String error;
        try {
            HttpResponse response = client.newCall(item.request).execute();
            if (response.isSuccessful()) {
                delegate.uploadFinished(response.body(), action);
                return;
            }
            error = response.code() + " " + response.message();
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        MRGSLog.error("TransferManager " + item.action + " failed: " + error);
        // The item goes back to the end of the queue without a send call, so its retry waits for
        // the next send trigger; LOCK is needed because other threads add to the queue too.
        // Non-persistent items are dropped once the delegate has been told.
        if (item.request.isPersistent()) {
            synchronized (LOCK) {
                queue.add(item);
            }
        }
        delegate.uploadFailed(new MRGSMap("params", action), error, action);
    }
}
