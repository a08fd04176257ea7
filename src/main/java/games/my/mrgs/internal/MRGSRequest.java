/*
 * Builds the three maps of one server request, and toMap nests them under GET, POST and
 * SENDING_PARAMS for MRGSTransferManager.addToSendingBuffer. The constructor always puts the
 * action name in GET and the SEND_NOW flag in SENDING_PARAMS. BankCheckReceipt then fills POST
 * through its setters, which can be called in any order before toMap. Quantity goes to both POST
 * and SENDING_PARAMS, and the Google purchase data goes only to SENDING_PARAMS, which is the part
 * that never reaches the server body.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A request for MRGSTransferManager: the action and query (GET), the body (POST) and how to send
 * it (SENDING_PARAMS).
 */
public abstract class MRGSRequest {
    protected final MRGSMap get = new MRGSMap();
    protected final MRGSMap post = new MRGSMap();
    protected final MRGSMap sendingParams = new MRGSMap();

    /**
     * Package-private, so only subclasses in this package create requests; the action and sendNow
     * are set once here, before any subclass setter runs.
     */
    MRGSRequest(@NonNull String action, boolean sendNow) {
        get.put("action", action);
        sendingParams.put("SEND_NOW", sendNow);
    }

    /**
     * The map MRGSTransferManager.addToSendingBuffer takes.
     */
    @NonNull
    public MRGSMap toMap() {
        // Each call makes a new outer map holding the three field maps under the exact keys that
        // MRGSTransferManager.sendAction and send read.
        MRGSMap map = new MRGSMap();
        map.put("GET", get);
        map.put("POST", post);
        map.put("SENDING_PARAMS", sendingParams);
        return map;
    }

    /**
     * A store purchase sent for validation ("BankCheckReceipt"); with statOnly the server only
     * counts it.
     */
    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * statOnly is sent in the body; sendNow becomes SEND_NOW, which lets MRGSTransferManager
         * send this receipt even while the app is paused.
         */
        public BankCheckReceipt(boolean statOnly, boolean sendNow) {
            super("BankCheckReceipt", sendNow);
            post.put("statOnly", statOnly);
        }

        public void setBilling(String billing) {
            post.put("billing", billing);
        }

        public void setUserId(String userId) {
            post.put("userId", userId);
        }

        public void setProductSku(String sku) {
            post.put("productSku", sku);
        }

        public void setProductTitle(String title) {
            post.put("productTitle", title);
        }

        public void setProductDescription(String description) {
            post.put("productDescription", description);
        }

        public void setProductType(String type) {
            post.put("productType", type);
        }

        public void setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
        }

        public void setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
        }

        public void setTransactionUser(String transactionUser) {
            post.put("transactionUser", transactionUser);
        }

        /**
         * Also kept in SENDING_PARAMS, where the purchase's reply handlers read it.
         */
        public void setQuantity(Integer quantity) {
            post.put("quantity", quantity);
            sendingParams.put("quantity", quantity);
        }

        /**
         * Number and currency are written as two POST fields; the String overload writes
         * priceString instead, and nothing stops both forms from being set on one request.
         */
        public void setPrice(double price, String currency) {
            post.put("price", price);
            post.put("currency", currency);
        }

        /**
         * The store's display price, when no number and currency are known.
         */
        public void setPrice(String price) {
            post.put("priceString", price);
        }

        public void setCarrierId(String carrierId) {
            post.put("carrierId", carrierId);
        }

        public void setVerifyUrl(String verifyUrl) {
            post.put("verifyUrl", verifyUrl);
        }

        /**
         * The purchase as Google Play gave it; the reply's handlers (the Firebase module) read
         * them from SENDING_PARAMS.
         */
        public void setGooglePurchaseInfo(String skuDetails, String purchaseData, String dataSignature) {
            sendingParams.put("GOOGLE_ITEM", skuDetails);
            sendingParams.put("GOOGLE_DATA", purchaseData);
            sendingParams.put("GOOGLE_SIGNATURE", dataSignature);
        }

        public void setHuaweiPurchaseInfo(String productId, String orderId, String type, Long priceMicros, String currency) {
            // String.valueOf turns the Long into the string form the shared helper takes, for
            // example 990000L becomes "990000"; a null Long becomes the text "null".
            post.put("huawei", storeInfo(productId, orderId, type, String.valueOf(priceMicros), currency));
        }

        public void setSamsungPurchaseInfo(String productId, String paymentId, String type, String priceMicros, String currency) {
            post.put("samsung", storeInfo(productId, paymentId, type, priceMicros, currency));
        }

        /**
         * Shared by the Huawei and Samsung setters so both stores send the same five keys; for
         * Samsung the payment id is stored under orderId.
         */
        private static MRGSMap storeInfo(String productId, String orderId, String type, String priceMicros, String currency) {
            MRGSMap info = new MRGSMap();
            info.put("productId", productId);
            info.put("orderId", orderId);
            info.put("type", type);
            info.put("priceMicros", priceMicros);
            info.put("currency", currency);
            return info;
        }
    }
}
