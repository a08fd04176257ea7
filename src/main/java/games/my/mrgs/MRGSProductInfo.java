package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as the game saw it before the purchase flow, passed to
 * MRGSPurchaseEvent.google(...). The price is given in micros (990000 for 0.99).
 */
public final class MRGSProductInfo {

    public enum ProductType {
        INAPP,
        SUBS
    }

    @NonNull
    private final String productId;
    @NonNull
    private final ProductType type;
    @Nullable
    private final String title;
    @Nullable
    private final String description;
    @Nullable
    private final String formattedPrice;
    @Nullable
    private final String priceMicros;
    @Nullable
    private final String currency;

    public MRGSProductInfo(@NonNull String productId, @NonNull ProductType type, @Nullable String title,
                           @Nullable String description, @Nullable String formattedPrice,
                           @Nullable String priceMicros, @Nullable String currency) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.formattedPrice = formattedPrice;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public ProductType getType() {
        return type;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Nullable
    public String getPriceMicros() {
        return priceMicros;
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    /**
     * The product in the store's sku details form, which the Google purchase event reads.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", type == ProductType.SUBS ? "subs" : "inapp");
            json.putOpt("title", title);
            json.putOpt("description", description);
            json.putOpt("price", formattedPrice);
            json.putOpt("price_amount_micros", priceMicros);
            json.putOpt("price_currency_code", currency);
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers, and every value here is a string
        }
        return json;
    }
}
