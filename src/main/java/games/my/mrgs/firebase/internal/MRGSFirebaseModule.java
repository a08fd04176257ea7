/*
 * Connects the analytics wrapper to the service's lifecycle and upload callbacks. init obtains the
 * shared analytics instance, initialises it with the application context and registers listeners
 * for two upload request kinds; after that, onAppStart, uploadFinished and logAdRevenue forward to
 * it. The analytics field is the only shared state: it stays null until init succeeds and is reset
 * if init fails, and every forwarding method checks it, so calls made before a successful init are
 * dropped. uploadFinished turns a server reply to a receipt check into at most one purchase event,
 * filtering out errors, repeats and purchases lacking store data.
 */
package games.my.mrgs.firebase.internal;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
final class MRGSFirebaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, FirebaseProvider {

    // Reply key holding a boolean; when present it takes priority over the status value in
    // isAlreadySent.
    @NonNull
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    // Reply key read as an int, where only 1 flags a test purchase and an absent key counts as 0.
    @NonNull
    private static final String J_IS_TEST_PURCHASE = "isTestPurchase";

    // Null until init finishes, and null again if init throws.
    @Nullable
    private FirebaseAnalyticsImpl firebaseAnalytics;

    @Override
    public boolean init(MRGService mrgsService, MRGServiceParams mrgsServiceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams, Map<String, JSONObject> xmlParams) {

        FirebaseDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(FirebaseDiagnostic.class);

        try {
            // The cast requires getInstance to return a FirebaseAnalyticsImpl; any other type
            // throws ClassCastException into the catch below.
            this.firebaseAnalytics = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
            firebaseAnalytics.init(MRGService.getAppContext());
            ((MRGServiceImpl) mrgsService).registerTransferManagerDelegate("BankCheckReceipt", this);
            ((MRGServiceImpl) mrgsService).registerTransferManagerDelegate("payments_android_add", new PaymentCheckHandler());

            // Set only after initialisation and both registrations have succeeded, so a throw
            // leaves the diagnostic untouched.
            diagnostic.setEnabled(true);

            return true;
        } catch (Throwable e) {
            // Clearing the field keeps the forwarding methods inert after a partial init, and the
            // original error is then rethrown to the caller.
            this.firebaseAnalytics = null;
            throw e;
        }
    }

    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.38.3";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11442);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, e.g. "6.38.3:11442".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.onAppStart();
        }
    }

    @Override
    public void uploadFinished(String data, MRGSMap request) {
        if (firebaseAnalytics == null || request == null) {
            return;
        }

        // A reply that cannot be parsed into a map yields null and is ignored.
        MRGSMap dataMap = MRGSJson.mapWithString(data);
        if (dataMap == null) {
            return;
        }

        Object errorText = dataMap.valueForKey("errorText");
        // Only successful action replies are tracked: a missing action or any errorText value
        // stops processing here.
        if (dataMap.valueForKey("action") == null || errorText != null) {
            return;
        }

        if (!isAlreadySent(dataMap)) {
            MRGSLog.d("MRGSFirebase trackPurchase " + dataMap);
            // The original request's sending params carry the store item and receipt; if they are
            // missing, or any of the three strings is empty, nothing is tracked.
            MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
            if (sendingParams != null) {
                String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
                String googleData = (String) sendingParams.get("GOOGLE_DATA");
                String googleSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");
                if (checkGooglePurchaseParams(googleItem, googleData, googleSignature)) {
                    // Quantity defaults to 1. A missing or non-numeric paymentAmount becomes 0.0,
                    // e.g. a number 4.99 stays 4.99 but the text "4.99" gives 0.0.
                    Integer quantity = (Integer) sendingParams.get("quantity", 1);
                    Object obj = dataMap.get("paymentAmount", 0);
                    double price = obj instanceof Number ? ((Number) obj).doubleValue() : 0D;
                    // The flags arrive as ints and only 1 means true; 0, an absent key or any
                    // other value means false.
                    int firstPaymentUser = (Integer) dataMap.get("firstPaymentUser", 0);
                    boolean isFirstPaymentUser = firstPaymentUser == 1;
                    int isTestPurchase = MapUtils.get(dataMap, J_IS_TEST_PURCHASE, 0);
                    boolean isTestPurchaseBool = isTestPurchase == 1;
                    firebaseAnalytics.trackPurchase(googleItem, price, quantity, isFirstPaymentUser, isTestPurchaseBool);
                }
            }
        } else {
            MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + dataMap);
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String errorDesc, MRGSMap errorMap) {
    }

    // Decides whether the reply repeats an earlier validation. A negative or missing status counts
    // as sent. With status 0 or above, the isFirstClientValidation flag decides when present (true
    // means new); otherwise only status 0 is new. E.g. status 0 without the flag gives false,
    // status 2 gives true, and status 2 with the flag true gives false.
    private boolean isAlreadySent(@NonNull MRGSMap dataMap) {
        int status = (int) dataMap.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: " + status);
        //если ранее уже присылалась валидация с таким номером заказа, то она не присылается (увеличиваем счетчики только 1 раз)
        if (status >= 0) {
            if (dataMap.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = (boolean) dataMap.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSFirebase isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else return status != 0;
        }
        return true;
    }

    // Returns true only when all three strings are non-empty, logging the first empty one it
    // finds.
    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    @Override
    public void logAdRevenue(@NonNull String source, @NonNull String sourceUnitID, @Nullable String desiredAdUnitType, double value, @Nullable Map<String, String> customEventPayload) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logAdRevenue(source, sourceUnitID, desiredAdUnitType, value, customEventPayload);
        }
    }
}
