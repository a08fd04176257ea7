// Part of the MRGS server stand-in (the server can't be had here): Google purchase validation,
// pub/validateGooglePurchase.php?appId=... . It checks that the purchase the SDK sends holds
// together (token, signature, product details), prices it in USD with the rates of the data file
// usd-rates.json, and remembers the purchase tokens and payers it has seen, so that a purchase is
// a first validation, and a payer a first payer, only once. It can't ask Google about the purchase.
package games.my.mrgs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class GooglePurchaseValidation implements MRGSServerStandIn.Handler {

    private final MRGSServerStandIn server;
    private final Set<String> validatedTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> payers = ConcurrentHashMap.newKeySet();

    GooglePurchaseValidation(MRGSServerStandIn server) {
        this.server = server;
    }

    @Override
    public MRGSServerStandIn.Reply handle(MRGSServerStandIn.Request request) throws Exception {
        JSONObject body = request.json();
        if (request.query.get("appId") == null || body == null) {
            return error(400, "appId and a JSON body are required");
        }
        String token = body.optString("purchaseToken");
        JSONObject receipt = body.optJSONObject("transactionReceipt");
        if (token.isEmpty() || receipt == null || !token.equals(receipt.optString("purchaseToken"))
                || body.optString("purchaseSignature").isEmpty()) {
            return error(400, "the purchase token, receipt and signature don't match");
        }
        JSONArray productIds = body.optJSONArray("productIds");
        if (productIds == null || productIds.length() == 0) {
            return error(400, "productIds are required");
        }
        JSONObject rates = new JSONObject(server.data("usd-rates"));
        boolean isSubscription = body.optBoolean("isSubscription");
        int quantity = receipt.optInt("quantity", 1);

        boolean first = validatedTokens.add(token);
        JSONObject device = body.optJSONObject("device");
        JSONObject user = body.optJSONObject("user");
        String payer = user != null ? user.optString("userId") : device != null ? device.optString("deviceId") : "";
        boolean firstPayer = first && payers.add(payer);

        JSONArray products = new JSONArray();
        boolean isTest = false;
        for (int i = 0; i < productIds.length(); i++) {
            String productId = productIds.getString(i);
            JSONObject price = price(details(body.optJSONArray("productDetails"), productId));
            String currency = price.optString("priceCurrencyCode");
            if (!rates.has(currency)) {
                return error(400, "no price in a known currency for " + productId);
            }
            double amount = price.getLong("priceAmountMicros") / 1_000_000.0;
            // Google's reserved test products are test purchases
            boolean testProduct = productId.startsWith("android.test.");
            isTest |= testProduct;
            products.put(new JSONObject()
                    .put("productId", productId)
                    .put("price", amount)
                    .put("currency", currency)
                    .put("quantity", quantity)
                    .put("paymentAmount", Math.round(amount * quantity * rates.getDouble(currency) * 100) / 100.0)
                    .put("isTestPurchase", testProduct)
                    .put("isSubscription", isSubscription)
                    .put("isFirstPaymentUser", firstPayer)
                    .put("status", first ? 0 : 1)
                    .put("isFirstClientValidation", first));
        }
        JSONObject response = new JSONObject()
                .put("status", first ? 0 : 1)
                .put("transactionId", receipt.optString("orderId", token))
                .put("isFirstClientValidation", first)
                .put("isFirstPaymentUser", firstPayer)
                .put("isTestPurchase", isTest)
                .put("products", products);
        return new MRGSServerStandIn.Reply(200, new JSONObject().put("action", "payments_android_purchase").put("status", 200).put("response", response).toString());
    }

    private static JSONObject details(JSONArray all, String productId) throws JSONException {
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject details = all.optJSONObject(i);
            if (details != null && productId.equals(details.optString("productId"))) {
                return details;
            }
        }
        return new JSONObject();
    }

    /**
     * The one-time offer's price, else the first paid phase of the first subscription offer.
     */
    private static JSONObject price(JSONObject details) throws JSONException {
        JSONArray oneTime = details.optJSONArray("oneTimePurchaseOfferDetails");
        if (oneTime != null && oneTime.length() > 0) {
            return oneTime.getJSONObject(0);
        }
        JSONArray offers = details.optJSONArray("subscriptionOfferDetails");
        if (offers != null && offers.length() > 0) {
            JSONArray phases = offers.getJSONObject(0).getJSONObject("pricingPhases").getJSONArray("pricingPhaseList");
            for (int i = 0; i < phases.length(); i++) {
                if (phases.getJSONObject(i).optLong("priceAmountMicros") > 0) {
                    return phases.getJSONObject(i);
                }
            }
        }
        return new JSONObject();
    }

    private static MRGSServerStandIn.Reply error(int code, String text) throws Exception {
        return new MRGSServerStandIn.Reply(code, new JSONObject().put("errorText", text).toString());
    }
}
