/*
 * Wraps the purchase results of several store billing platforms in one abstract type, built only
 * through the static factories, and turns each into a receipt-check request for the server. Most
 * subclasses implement toRequest the same way: they reject empty required strings, parse the JSON
 * inputs into MRGSMap objects, read product and transaction fields, and fill a
 * MRGSRequest.BankCheckReceipt. The user id comes from the shared getUserId helper.
 * GooglePurchaseEventV3 throws from toRequest and instead builds a JSON HttpRequest through
 * toHttpRequest. CustomPurchaseEvent also throws from toRequest and only carries a revenue and a
 * platform name. Every subclass constructor passes statOnly as true.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase data of a billing platform, converted to a request for the MRGS server.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Platform name fixed by each subclass constructor; the Google, Amazon, Huawei and Samsung
     * toRequest methods copy it into the request with setBilling.
     */
    protected final String billing;
    /**
     * Passed as the first argument of every BankCheckReceipt built here; each subclass constructor
     * sets it to true.
     */
    protected final boolean statOnly;

    /**
     * Private, so only the nested classes below can extend this type and callers must go through
     * the static factories.
     */
    private MRGSPurchaseEvent(@NonNull String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    @NonNull
    protected final String getUserId() {
        // Returns an empty string when there is no current user. GooglePurchaseEventV3.putUser
        // then leaves out the user object, while the BankCheckReceipt builders send the empty id
        // as it is.
        return MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
    }

    @NonNull
    public static MRGSPurchaseEvent amazon(@NonNull String productJson, @NonNull String receiptJson, @NonNull String userDataJson) {
        // Nothing is checked at construction; empty or null strings are rejected only when
        // toRequest runs.
        return new AmazonPurchaseEvent(productJson, receiptJson, userDataJson);
    }

    /**
     * @param skuDetails - the sku details json.
     * @param purchaseData -  the purchase data.
     * @param dataSignature - the data signature.
     *
     * @deprecated Use {@link #google(String, String, List)} instead.
     */
    @NonNull
    @Deprecated
    public static MRGSPurchaseEvent google(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * @param productInfo - the product info.
     * @param purchaseData -  the purchase data.
     * @param dataSignature - the data signature.
     *
     * @see MRGSProductInfo
     *
     * @deprecated Use {@link #google(String, String, List)} instead.
     */
    @NonNull
    @Deprecated
    public static MRGSPurchaseEvent google(@NonNull MRGSProductInfo productInfo, @NonNull String purchaseData, @NonNull String dataSignature) {
        // Serializes the product info to a JSON string, so this overload follows exactly the same
        // path as the string-based one.
        String skuDetails = productInfo.toJson().toString();
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * @param purchaseData -  the purchase data.
     * @param dataSignature - the data signature.
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String purchaseData, @NonNull String dataSignature) {
        // With an empty product list, toHttpRequest takes the product ids from the purchase data
        // itself and sends an empty productDetails array.
        List<MRGSProductInfo> products = new ArrayList<>();
        return new GooglePurchaseEventV3(products, purchaseData, dataSignature);
    }

    /**
     * @param products product details collected before the purchase flow.
     * @param purchaseData -  the purchase data.
     * @param dataSignature - the data signature.
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String purchaseData, @NonNull String dataSignature, @NonNull List<MRGSProductInfo> products) {
        // The list is the last argument here but the first in the GooglePurchaseEventV3
        // constructor; a null list becomes an empty one there.
        return new GooglePurchaseEventV3(products, purchaseData, dataSignature);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson, @NonNull String inAppSignature) {
        // A null carrier id means toRequest never calls setCarrierId.
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, null);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson, @NonNull String inAppSignature, @Nullable String carrierId) {
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, carrierId);
    }

    @NonNull
    public static MRGSPurchaseEvent samsung(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
        // Both JSON strings are parsed only later, in toRequest.
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue) {
        // A custom event cannot become a MRGSRequest; its data is read back through getRevenue and
        // getPaymentPlatform.
        return new CustomPurchaseEvent(revenue, null);
    }

    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue, @Nullable String paymentPlatform) {
        // The payment platform is stored as given, null included, and nothing here reads it except
        // its getter.
        return new CustomPurchaseEvent(revenue, paymentPlatform);
    }

    /**
     * Shared conversion contract. Subclasses throw IllegalArgumentException when a required input
     * is empty. GooglePurchaseEventV3 throws IllegalStateException instead, and
     * CustomPurchaseEvent always throws.
     */
    @NonNull
    abstract MRGSRequest toRequest() throws IllegalArgumentException;

    /**
     * Older Google flow: product details JSON, purchase JSON and signature, sent through a
     * BankCheckReceipt.
     */
    static class GooglePurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_GOOGLE = "google";

        private static final String J_PRODUCT_ID = "productId";
        private static final String J_PRICE = "price";
        private static final String J_TYPE = "type";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";
        private static final String J_DATA = "data";
        private static final String J_SIGNATURE = "signature";
        private static final String J_QUANTITY = "quantity";

        @NonNull
        final String skuDetails;

        @NonNull
        final String purchaseData;

        @NonNull
        final String dataSignature;

        private GooglePurchaseEvent(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
            super(BILLING_GOOGLE, true);
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            // Runs before any parsing, so an empty input fails with a named message instead of
            // reaching the JSON parser.
            checkPreconditions();

            // Purchase data supplies the transaction id and quantity. The sku details supply
            // product fields and price.
            MRGSMap map = MRGSJson.mapWithString(purchaseData);
            MRGSMap detailsMap = MRGSJson.mapWithString(skuDetails);

            String productId = detailsMap.get(J_PRODUCT_ID, "");
            String title = detailsMap.get(J_TITLE, "");
            String description = detailsMap.get(J_DESCRIPTION , "");
            String type = detailsMap.get(J_TYPE, "");
            // The way the id is chosen depends on the product id and on whether the purchase JSON
            // has an orderId; see getTransactionId.
            String transactionId = getTransactionId(productId, map);
            Optional<Double> priceDouble = getPriceDouble(detailsMap);
            Optional<String> currency = getCurrency(detailsMap);
            // Kept as the fallback price when the numeric amount or the currency code is missing.
            String stringPrice = detailsMap.get(J_PRICE, "");
            // The receipt is a JSON object holding the signature and the raw purchase JSON as a
            // string, in the form {"signature":"…","data":"{…}"}.
            String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, dataSignature)
                    .addObject(J_DATA, purchaseData));
            // Defaults to 1 when the purchase JSON has no quantity key.
            Integer quantity = map.get(J_QUANTITY, 1);

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly,true);
            request.setProductSku(productId);
            request.setProductDescription(description);
            request.setProductTitle(title);
            request.setProductType(type);
            request.setUserId(getUserId());
            request.setTransactionId(transactionId);
            request.setTransactionReceipt(transactionReceipt);
            request.setBilling(billing);
            request.setQuantity(quantity);
            // The three raw strings are also handed over unchanged, next to the parsed fields.
            request.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);
            // A numeric price is used only when both micros and currency exist. For example,
            // price_amount_micros 990000 with "USD" gives setPrice(0.99, "USD"); without the
            // currency code, the formatted string from "price" is sent instead.
            if (priceDouble.isPresent() && currency.isPresent()) {
                request.setPrice(priceDouble.get(), currency.get());
            } else {
                request.setPrice(stringPrice);
            }

            return request;
        }

        /**
         * Checks run in this order, so the message names the first empty input found.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        @NonNull
        private String getTransactionId(@NonNull String productId, MRGSMap purchaseData) {
            // Google Play's static test products get a fresh unique id plus the Unix time.
            // Repeated test purchases therefore never share a transaction id.
            if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
                return MRGS.generateUniqueId() + MRGS.timeUnix();
            }

            // Without an orderId, the id is the MD5 of productId, purchaseTime and purchaseToken
            // joined together, so the same purchase always maps to the same id.
            if (!purchaseData.containsKey("orderId")) {
                return MRGS.md5("" + purchaseData.get("productId") + purchaseData.get("purchaseTime") + purchaseData.get("purchaseToken"));
            }

            // Uses toString, so an orderId stored as a number still becomes a string.
            return purchaseData.valueForKey("orderId").toString();
        }

        @NonNull
        private Optional<Double> getPriceDouble(MRGSMap skuDetails) {
            // Micros are millionths of the currency unit.
            Object price = skuDetails.get("price_amount_micros");
            if (price != null) {
                // 990000 × 0.000001 = 0.99. A non-numeric value makes parseDouble throw
                // NumberFormatException, which leaves toRequest uncaught.
                return Optional.of(Double.parseDouble(price.toString()) * 0.000001d);
            }
            return Optional.empty();
        }

        @NonNull
        private Optional<String> getCurrency(MRGSMap skuDetails) {
            Object currency = skuDetails.get("price_currency_code");
            if (currency != null) {
                // Assumes the stored currency code is a String.
                return Optional.of((String)currency);
            }
            return Optional.empty();
        }
    }

    /**
     * Newer Google flow: builds a JSON POST for the server's Google purchase-validation URL
     * instead of a BankCheckReceipt.
     */
    static class GooglePurchaseEventV3 extends MRGSPurchaseEvent {

        private static final String BILLING_GOOGLE = "google";
        private static final String GOOGLE_PRODUCT_TYPE_INAPP = "inapp";
        private static final String GOOGLE_PRODUCT_TYPE_SUBS = "subs";

        private static final String J_PRODUCT_ID = "productId";
        private static final String J_FORMATTED_PRICE = "formattedPrice";
        private static final String J_PRICE_AMOUNT_MICROS = "priceAmountMicros";
        private static final String J_PRICE_CURRENCY_CODE = "priceCurrencyCode";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";
        private static final String J_PURCHASE_TOKEN = "purchaseToken";
        private static final String J_PURCHASE_TIME = "purchaseTime";
        private static final String J_AUTO_RENEWING = "autoRenewing";
        private static final String J_NAME = "name";
        private static final String J_PRODUCT_DETAILS = "productDetails";
        private static final String J_ONE_TIME_PURCHASE_OFFER_DETAILS =
                "oneTimePurchaseOfferDetails";
        private static final String J_SUBSCRIPTION_OFFER_DETAILS = "subscriptionOfferDetails";
        private static final String J_PRICING_PHASES = "pricingPhases";
        private static final String J_PRICING_PHASE_LIST = "pricingPhaseList";

        @NonNull
        final List<MRGSProductInfo> products;

        @NonNull
        final String purchaseData;

        @NonNull
        final String dataSignature;

        private GooglePurchaseEventV3(
                @NonNull List<MRGSProductInfo> products,
                @NonNull String purchaseData,
                @NonNull String dataSignature
        ) {
            super(BILLING_GOOGLE, true);
            // Replaces a null list with an empty one, so toHttpRequest can call products.isEmpty()
            // without a null check.
            if (products != null) {
                this.products = products;
            } else {
                this.products = new ArrayList<>();
            }
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            // Always throws; callers must use toHttpRequest for this type.
            throw new IllegalStateException("not supported. It's used only for new server API");
        }

        @NonNull
        final HttpRequest toHttpRequest() throws IllegalArgumentException {
            // Only checks the two strings; the purchase token is checked after parsing.
            checkPreconditions();

            try {
                JSONObject purchaseDataJson = new JSONObject(purchaseData);
                // The purchase JSON must carry a non-empty purchaseToken; otherwise the conversion
                // fails with IllegalArgumentException.
                String purchaseToken = purchaseDataJson.optString(J_PURCHASE_TOKEN, "");
                if (MRGSStringUtils.isEmpty(purchaseToken)) {
                    throw new IllegalArgumentException("purchaseToken - cannot be null or empty");
                }

                JSONObject requestJson = new JSONObject();
                JSONArray productIds = new JSONArray();
                JSONArray productDetailsJson = new JSONArray();

                // Starts from the autoRenewing flag. Any SUBS product in the list can turn it to
                // true, and nothing turns it back to false.
                boolean isSubscription = purchaseDataJson.optBoolean(J_AUTO_RENEWING, false);
                // With no product details, ids come from the purchase JSON and productDetails
                // stays an empty array.
                if (products.isEmpty()) {
                    productIds = collectProductIds(purchaseDataJson);
                } else {
                    for (MRGSProductInfo product : products) {
                        // Null entries are skipped, so they add neither an id nor a details
                        // object.
                        if (product == null) {
                            continue;
                        }

                        productDetailsJson.put(toProductDetailsJson(product));
                        productIds.put(product.getProductId());
                        if (product.getType() == MRGSProductInfo.ProductType.SUBS) {
                            isSubscription = true;
                        }
                    }
                }

                // Written as a literal true here, not taken from the statOnly field.
                requestJson.put("statOnly", true);
                requestJson.put("productIds", productIds);
                requestJson.put("productDetails", productDetailsJson);
                requestJson.put("purchaseToken", purchaseToken);
                // Puts the parsed purchase JSON as a nested object, not as a string.
                requestJson.put("transactionReceipt", purchaseDataJson);
                requestJson.put("isSubscription", isSubscription);
                requestJson.put("purchaseSignature", dataSignature);

                // Purchase time is in milliseconds and is sent in seconds: 1234567890123 / 1000 =
                // 1234567890. A missing or zero time leaves out createTime.
                long purchaseTime = purchaseDataJson.optLong(J_PURCHASE_TIME, 0);
                if (purchaseTime > 0) {
                    requestJson.put("createTime", purchaseTime / 1000L);
                }

                // Each helper adds its own top-level key and reads only global singletons, so
                // their order does not change the result.
                putDevice(requestJson);
                putUser(requestJson);
                putApp(requestJson);

                // The AppsFlyer id is added only when it is non-empty.
                String appsflyerId = DeviceUtils.getAppsFlyerId();
                if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                    requestJson.put("appsflyerId", appsflyerId);
                }

                String app = MRGSApplication.getInstance().getAppId();
                // Casts the service singleton to MRGServiceImpl to reach its host, which builds
                // the validation URL for this app id.
                MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                // Sends the request body as JSON in a POST, marked persistent, to the host's
                // Google validation URL.
                return new HttpRequest.Builder()
                        .url(host.validateGooglePurchase(app))
                        .mediaType(MediaType.APPLICATION_JSON)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, requestJson.toString()))
                        .persistent(true)
                        .build();
            } catch (JSONException e) {
                throw new IllegalArgumentException("purchaseData - invalid json", e);
            }
        }

        /**
         * No check on products here, since an empty list is a valid input.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        @NonNull
        private JSONArray collectProductIds(@NonNull JSONObject purchaseDataJson) {
            // Prefers an existing "productIds" array and returns that same instance. Otherwise it
            // wraps a single non-empty "productId". If neither exists, the array is empty.
            JSONArray productIds = purchaseDataJson.optJSONArray("productIds");
            if (productIds != null) {
                return productIds;
            }

            JSONArray result = new JSONArray();
            String productId = purchaseDataJson.optString(J_PRODUCT_ID, null);
            if (MRGSStringUtils.isNotEmpty(productId)) {
                result.put(productId);
            }
            return result;
        }

        @NonNull
        private JSONObject toProductDetailsJson(@NonNull MRGSProductInfo product) throws JSONException {
            JSONObject json = new JSONObject();
            json.put(J_PRODUCT_ID, product.getProductId());
            json.put("productType", toGoogleProductType(product.getType()));
            json.put(J_TITLE, product.getTitle());
            json.put(J_NAME, product.getTitle());
            // A null description becomes an empty string.
            json.put(J_DESCRIPTION, product.getDescription() != null ? product.getDescription() : "");
            // Only SUBS products get subscription offer details; every other type gets one-time
            // offer details.
            if (product.getType() == MRGSProductInfo.ProductType.SUBS) {
                json.put(J_SUBSCRIPTION_OFFER_DETAILS, new JSONArray().put(toSubscriptionOfferJson(product)));
            } else {
                json.put(J_ONE_TIME_PURCHASE_OFFER_DETAILS, new JSONArray().put(toOneTimeOfferJson(product)));
            }
            return json;
        }

        @NonNull
        private String toGoogleProductType(@NonNull MRGSProductInfo.ProductType type) {
            // Maps SUBS to "subs" and every other type to "inapp".
            if (type == MRGSProductInfo.ProductType.SUBS) {
                return GOOGLE_PRODUCT_TYPE_SUBS;
            }
            return GOOGLE_PRODUCT_TYPE_INAPP;
        }

        @NonNull
        private JSONObject toOneTimeOfferJson(@NonNull MRGSProductInfo product) throws JSONException {
            JSONObject offerJson = new JSONObject();
            offerJson.put(J_FORMATTED_PRICE, product.getFormattedPrice());
            offerJson.put(J_PRICE_AMOUNT_MICROS, parsePriceAmountMicros(product.getPriceMicros()));
            offerJson.put(J_PRICE_CURRENCY_CODE, product.getCurrency());
            return offerJson;
        }

        @NonNull
        private JSONObject toSubscriptionOfferJson(@NonNull MRGSProductInfo product) throws JSONException {
            // Nests the product's single price as
            // {"pricingPhases":{"pricingPhaseList":[{formattedPrice, priceAmountMicros,
            // priceCurrencyCode}]}}.
            JSONObject pricingPhase = new JSONObject();
            pricingPhase.put(J_FORMATTED_PRICE, product.getFormattedPrice());
            pricingPhase.put(J_PRICE_AMOUNT_MICROS, parsePriceAmountMicros(product.getPriceMicros()));
            pricingPhase.put(J_PRICE_CURRENCY_CODE, product.getCurrency());

            JSONObject pricingPhases = new JSONObject();
            pricingPhases.put(J_PRICING_PHASE_LIST, new JSONArray().put(pricingPhase));

            JSONObject subscriptionOfferJson = new JSONObject();
            subscriptionOfferJson.put(J_PRICING_PHASES, pricingPhases);
            return subscriptionOfferJson;
        }

        /**
         * Empty, null or non-numeric input returns 0; "990000" returns 990000.
         */
        private long parsePriceAmountMicros(@Nullable String priceMicros) {
            if (MRGSStringUtils.isEmpty(priceMicros)) {
                return 0;
            }

            try {
                return Long.parseLong(priceMicros);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }

        /**
         * The platform key is always set. The device id, country, advertising id and vendor id are
         * added only when non-empty, under the keys deviceId, country, idfa and idfv.
         */
        private void putDevice(@NonNull JSONObject requestJson) throws JSONException {
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("platform", "Android");

            DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
            String deviceId = device.getDeviceId();
            if (MRGSStringUtils.isNotEmpty(deviceId)) {
                deviceJson.put("deviceId", deviceId);
            }

            String country = device.getCountry();
            if (MRGSStringUtils.isNotEmpty(country)) {
                deviceJson.put("country", country);
            }

            String idfa = DeviceUtils.getAdvertisingId();
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceJson.put("idfa", idfa);
            }

            String idfv = DeviceUtils.getVendorId();
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceJson.put("idfv", idfv);
            }

            if (deviceJson.length() > 0) {
                requestJson.put("device", deviceJson);
            }
        }

        /**
         * Adds {"user":{"userId":…}} only when a current user id exists.
         */
        private void putUser(@NonNull JSONObject requestJson) throws JSONException {
            String userId = getUserId();
            if (MRGSStringUtils.isEmpty(userId)) {
                return;
            }

            JSONObject userJson = new JSONObject();
            userJson.put("userId", userId);
            requestJson.put("user", userJson);
        }

        /**
         * Adds version, build and installer source only when non-empty. The app object is added
         * only if at least one of them was set.
         */
        private void putApp(@NonNull JSONObject requestJson) throws JSONException {
            JSONObject appJson = new JSONObject();

            String version = MRGSApplication.getInstance().getApplicationVersion();
            if (MRGSStringUtils.isNotEmpty(version)) {
                appJson.put("version", version);
            }

            String build = MRGSApplication.getInstance().getApplicationBuild();
            if (MRGSStringUtils.isNotEmpty(build)) {
                appJson.put("build", build);
            }

            // The installer package is available only on the MRGSApplicationImpl implementation;
            // other implementations skip it.
            if (MRGSApplication.getInstance() instanceof MRGSApplicationImpl) {
                String installerAppPackage = ((MRGSApplicationImpl) MRGSApplication.getInstance())
                        .getInstallerAppPackage();
                if (MRGSStringUtils.isNotEmpty(installerAppPackage)) {
                    appJson.put("installerSource", installerAppPackage);
                }
            }

            if (appJson.length() > 0) {
                requestJson.put("app", appJson);
            }
        }
    }

    /**
     * Amazon flow: product, receipt and user-data JSON, mapped into a BankCheckReceipt.
     */
    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_AMAZON = "amazon";

        private static final String J_SKU = "sku";
        private static final String J_PRODUCT_TYPE = "productType";
        private static final String J_TITLE = "title";
        private static final String J_DESCRIPTION = "description";
        private static final String J_PRICE = "price";
        private static final String J_RECEIPT_ID = "receiptId";
        private static final String J_USER_ID = "userId";

        @NonNull
        private final String productJson;

        @NonNull
        private final String receiptJson;

        @NonNull
        private final String userDataJson;

        private AmazonPurchaseEvent(@NonNull String productJson,
                                    @NonNull String receiptJson,
                                    @NonNull String userDataJson) {
            super(BILLING_AMAZON, true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            // Unlike the other store flows, no transaction receipt and no numeric price are set;
            // the price stays the product's price string.
            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setBilling(billing);

            MRGSMap product = MRGSJson.mapWithString(productJson);
            request.setProductSku(product.get(J_SKU, ""));
            request.setProductType(product.get(J_PRODUCT_TYPE, ""));
            request.setProductTitle(product.get(J_TITLE, ""));
            request.setProductDescription(product.get(J_DESCRIPTION, ""));
            request.setPrice(product.get(J_PRICE, ""));

            MRGSMap receipt = MRGSJson.mapWithString(receiptJson);
            // The Amazon receipt id is used as the transaction id, or an empty string if it is
            // absent.
            request.setTransactionId(receipt.get(J_RECEIPT_ID, ""));

            MRGSMap user = MRGSJson.mapWithString(userDataJson);
            // Two user ids are sent: the current user as the user id and the Amazon userId from
            // userDataJson as the transaction user.
            request.setUserId(getUserId());
            request.setTransactionUser(user.get(J_USER_ID, ""));

            return request;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }
    }

    /**
     * Huawei flow: purchase JSON and signature, plus an optional carrier id.
     */
    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_HUAWEI = "huawei";

        /**
         * The product type is read from the "kind" key.
         */
        private static final String J_TYPE = "kind";
        private static final String J_PRODUCT_ID = "productId";
        private static final String J_PRODUCT_NAME = "productName";
        private static final String J_ORDER_ID = "orderId";
        private static final String J_PRICE = "price";
        private static final String J_CURRENCY = "currency";
        private static final String J_SIGNATURE = "signature";
        private static final String J_DATA = "data";

        @NonNull
        final String inAppPurchaseDataJson;

        @NonNull
        final String inAppSignature;

        @Nullable
        final String carrierId;

        private HuaweiPurchaseEvent(@NonNull String inAppPurchaseDataJson,
                                    @NonNull String inAppSignature,
                                    @Nullable String carrierId) {
            super(BILLING_HUAWEI, true);
            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            // The single purchase JSON supplies the product fields, the order id and the price for
            // all the steps below.
            MRGSMap map = MRGSJson.mapWithString(inAppPurchaseDataJson);
            String productId = map.get(J_PRODUCT_ID, "");
            String productName = map.get(J_PRODUCT_NAME, "");
            String type = getType(map);
            String orderId = map.get(J_ORDER_ID, "");

            Optional<Double> priceDouble = getPriceDouble(map);
            String currency = map.get(J_CURRENCY, "");

            // The receipt uses the same {"signature","data"} wrapping as the older Google flow.
            String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject(J_SIGNATURE, inAppSignature)
                    .addObject(J_DATA, inAppPurchaseDataJson));

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setProductSku(productId);
            request.setProductTitle(productName);
            request.setProductType(type);
            request.setUserId(getUserId());
            request.setTransactionId(orderId);
            request.setTransactionReceipt(transactionReceipt);
            request.setBilling(billing);

            // Falls back to 0 when the purchase JSON has no price.
            Long priceMicros = getPriceMicros(map).orElse(0L);
            request.setHuaweiPurchaseInfo(productId, orderId, type, priceMicros, currency);

            // Set only for a non-empty carrier id; a null one comes from the two-argument factory.
            if (MRGSStringUtils.isNotEmpty(carrierId)) {
                request.setCarrierId(carrierId);
            }

            // A numeric price is set only when both price and currency exist. There is no string
            // fallback, so otherwise the request carries no price.
            if (priceDouble.isPresent() && currency.length() > 0) {
                request.setPrice(priceDouble.get(), currency);
            }

            return request;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        /**
         * Maps kind 0 to "cons", 1 to "noncons" and 2 to "subs". A missing kind, which defaults to
         * -1, or any other value gives "unknown".
         */
        @NonNull
        private String getType(@NonNull MRGSMap purchaseData) {
            int type = purchaseData.get(J_TYPE, -1);

            switch (type) {
                case 0:
                    return "cons";
                case 1:
                    return "noncons";
                case 2:
                    return "subs";
            }

            return "unknown";
        }

        @NonNull
        private Optional<Long> getPriceMicros(@NonNull MRGSMap purchaseData) {
            Object price = purchaseData.get(J_PRICE);
            if (price != null) {
                // The price is read as hundredths of a unit: 99 × 10000 = 990000 micros. A price
                // with a fraction makes parseLong throw NumberFormatException.
                return Optional.of(Long.parseLong(price.toString()) * 10000L);
            }
            return Optional.empty();
        }

        @NonNull
        private Optional<Double> getPriceDouble(@NonNull MRGSMap purchaseData) {
            Object price = purchaseData.get(J_PRICE);
            if (price != null) {
                // The same hundredths reading: 99 × 0.01 = 0.99.
                return Optional.of(Double.parseDouble(price.toString()) * 0.01d);
            }
            return Optional.empty();
        }
    }

    /**
     * Samsung flow: product and purchase value-object JSON, mapped into a BankCheckReceipt.
     */
    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_SAMSUNG = "samsung";

        private static final String J_SKU = "mItemId";
        private static final String J_TYPE = "mType";
        private static final String J_TITLE = "mItemName";
        private static final String J_DESCRIPTION = "mItemDesc";
        private static final String J_CURRENCY_CODE = "mCurrencyCode";
        private static final String J_PRICE_STRING = "mItemPriceString";
        private static final String J_PRICE = "mItemPrice";
        private static final String J_PAYMENT_ID = "mPaymentId";
        private static final String J_PURCHASE_ID = "mPurchaseId";
        private static final String J_VERIFY_URL = "mVerifyUrl";

        @NonNull
        final String productVoJson;

        @NonNull
        final String purchaseVoJson;

        private SamsungPurchaseEvent(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
            super(BILLING_SAMSUNG, true);
            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setBilling(billing);
            request.setUserId(getUserId());

            MRGSMap product = MRGSJson.mapWithString(productVoJson);
            String productId = product.get(J_SKU, "");
            request.setProductSku(productId);
            String type = product.get(J_TYPE, "");

            request.setProductType(type);
            request.setProductTitle(product.get(J_TITLE, ""));
            request.setProductDescription(product.get(J_DESCRIPTION, ""));

            Optional<Double> price = getPrice(product);
            Optional<String> currency = getCurrency(product);
            // A numeric price needs both mItemPrice and mCurrencyCode; otherwise the formatted
            // mItemPriceString is sent.
            if (price.isPresent() && currency.isPresent()) {
                request.setPrice(price.get(), currency.get());
            } else {
                request.setPrice(product.get(J_PRICE_STRING, ""));
            }

            MRGSMap receipt = MRGSJson.mapWithString(purchaseVoJson);
            String paymentId = receipt.get(J_PAYMENT_ID, "");
            request.setTransactionId(paymentId);
            // The receipt field carries only the purchase id, while the payment id becomes the
            // transaction id.
            request.setTransactionReceipt(receipt.get(J_PURCHASE_ID, ""));

            String verifyUrl = receipt.get(J_VERIFY_URL, "");
            // A verify URL is forwarded only when it is non-empty.
            if (verifyUrl != null && verifyUrl.length() > 0) {
                request.setVerifyUrl(verifyUrl);
            }

            // Missing price gives "0". For example, 0.99 becomes "990000" (see getPriceMicros).
            String priceMicros = getPriceMicros(product).orElse("0");

            // The currency is an empty string when mCurrencyCode is absent.
            request.setSamsungPurchaseInfo(productId, paymentId, type, priceMicros, currency.orElse(""));

            return request;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        @NonNull
        private Optional<Double> getPrice(@NonNull MRGSMap product) {
            Object price = product.get(J_PRICE);
            if (price != null) {
                // The cast unboxes, so the stored price must be a Double; other types throw
                // ClassCastException.
                return Optional.of((double) price);
            }
            return Optional.empty();
        }

        @NonNull
        private Optional<String> getPriceMicros(@NonNull MRGSMap product) {
            Object price = product.get(J_PRICE);
            if (price != null) {
                // Rounding instead of truncating keeps a product such as 0.99 × 1E6, which can
                // land just below 990000 in floating point, at 990000.
                return Optional.of(String.valueOf(Math.round((double) price * 1E6)));
            }
            return Optional.empty();
        }

        @NonNull
        private Optional<String> getCurrency(@NonNull MRGSMap product) {
            Object currency = product.get(J_CURRENCY_CODE);
            if (currency != null) {
                return Optional.of((String) currency);
            }
            return Optional.empty();
        }
    }

    /**
     * Carries a revenue computed elsewhere and an optional platform name; it has no JSON to parse.
     */
    static class CustomPurchaseEvent extends MRGSPurchaseEvent {

        private static final String BILLING_CUSTOM = "custom";

        private final MRGSRevenue revenue;
        private final String paymentPlatform;

        private CustomPurchaseEvent(@NonNull MRGSRevenue revenue, @Nullable String paymentPlatform) {
            super(BILLING_CUSTOM, true);
            this.revenue = revenue;
            this.paymentPlatform = paymentPlatform;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() {
            // Always throws; the data is read through the getters instead.
            throw new IllegalArgumentException("CustomPurchaseEvent can't converted to MRGSRequest.");
        }

        public MRGSRevenue getRevenue() {
            return revenue;
        }

        public String getPaymentPlatform() {
            return paymentPlatform;
        }
    }
}
