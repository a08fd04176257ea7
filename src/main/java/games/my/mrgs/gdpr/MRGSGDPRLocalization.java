/*
 * Holds one language's set of agreement texts as a JSONObject and reads each text back by its key.
 * The object can come from a JSON string, a string map or an existing JSONObject, or it can be
 * assembled with the nested Builder, which writes the same keys the getters read. Every getter
 * goes through optString, so a missing key gives an empty string instead of an error, and the
 * language is lowercased on read. The wrapped object is never copied: toJson returns it, and build
 * wraps the builder's own object.
 */
package games.my.mrgs.gdpr;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class MRGSGDPRLocalization {
    /**
     * These keys are shared by the getters, the Builder and any map or JSON supplied from outside,
     * so renaming one changes the expected input format.
     */
    @Keep
    @NonNull
    public static final String J_LANGUAGE = "language";
    @NonNull
    public static final String J_GDPR_HEADER = "gdpr_header";
    @NonNull
    public static final String J_GDPR_UPDATE_HEADER = "gdpr_update_header";
    @NonNull
    public static final String J_GDPR_TEXT = "gdpr_text";
    @NonNull
    public static final String J_GDPR_UPDATE_TEXT = "gdpr_update_text";
    @NonNull
    public static final String J_GDPR_UPDATE_CHECK_BOX = "gdpr_update_check_box";
    @NonNull
    public static final String J_GDPR_ADVERTISING_TEXT = "gdpr_advertising_text";
    @NonNull
    public static final String J_GDPR_ADVERTISING_CHECK_BOX = "gdpr_advertising_check_box";
    @NonNull
    public static final String J_GDPR_SUBMIT_BUTTON = "gdpr_submit_button";
    @NonNull
    public static final String J_GDPR_CONTINUE_BUTTON = "gdpr_continue_button";
    @NonNull
    public static final String J_GDPR_PUBLISHER_UPDATE_TEXT = "gdpr_publisher_update_text";

    /**
     * Checked non-null in the primary constructor. Every getter reads from it and toJson exposes
     * it directly, so changes made through the returned object show up in later getter calls.
     */
    @NonNull
    private final JSONObject originalJson;

    public MRGSGDPRLocalization(@NonNull JSONObject json) {
        this.originalJson = Preconditions.checkNotNull(json, "Json cannot be null");
    }

    /**
     * Parses the text; malformed JSON throws JSONException before any instance is created.
     */
    public MRGSGDPRLocalization(@NonNull String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Each map entry becomes a string property; keys not listed above are kept, but no getter
     * reads them.
     */
    public MRGSGDPRLocalization(@NonNull Map<String, String> map) {
        this(new JSONObject(map));
    }

    @NonNull
    public String getLanguage() {
        // Lowercases using the default locale, e.g. a stored "EN" reads back as "en"; a missing
        // key gives "".
        return originalJson.optString(J_LANGUAGE).toLowerCase();
    }

    @NonNull
    public String getHeader() {
        // Returns "" when the key is absent; a non-string value comes back as its string form.
        return originalJson.optString(J_GDPR_HEADER);
    }

    @NonNull
    public String getUpdatedHeader() {
        return originalJson.optString(J_GDPR_UPDATE_HEADER);
    }

    @NonNull
    public String getText() {
        return originalJson.optString(J_GDPR_TEXT);
    }

    @NonNull
    public String getUpdateText() {
        return originalJson.optString(J_GDPR_UPDATE_TEXT);
    }

    @NonNull
    public String getUpdateCheckBox() {
        return originalJson.optString(J_GDPR_UPDATE_CHECK_BOX);
    }

    @NonNull
    public String getAdvertisingText() {
        return originalJson.optString(J_GDPR_ADVERTISING_TEXT);
    }

    @NonNull
    public String getAdvertisingCheckBox() {
        return originalJson.optString(J_GDPR_ADVERTISING_CHECK_BOX);
    }

    @NonNull
    public String getSubmitButton() {
        return originalJson.optString(J_GDPR_SUBMIT_BUTTON);
    }

    @NonNull
    public String getContinueButton() {
        return originalJson.optString(J_GDPR_CONTINUE_BUTTON);
    }

    @NonNull
    public String getPublisherUpdateText() {
        return originalJson.optString(J_GDPR_PUBLISHER_UPDATE_TEXT);
    }

    /**
     * Returns the live backing object, not a copy.
     */
    @NonNull
    public JSONObject toJson() {
        return originalJson;
    }

    @Keep
    public final static class Builder {
        @NonNull
        private final JSONObject json;

        public Builder() {
            json = new JSONObject();
        }

        @NonNull
        public Builder setLanguage(@NonNull String value) {
            // Setting a key a second time replaces its earlier value.
            putString(J_LANGUAGE, value);
            return this;
        }

        @NonNull
        public Builder setHeader(@NonNull String value) {
            putString(J_GDPR_HEADER, value);
            return this;
        }

        @NonNull
        public Builder setUpdatedHeader(@NonNull String value) {
            putString(J_GDPR_UPDATE_HEADER, value);
            return this;
        }

        @NonNull
        public Builder setText(@NonNull String value) {
            putString(J_GDPR_TEXT, value);
            return this;
        }

        @NonNull
        public Builder setUpdateText(@NonNull String value) {
            putString(J_GDPR_UPDATE_TEXT, value);
            return this;
        }

        @NonNull
        public Builder setUpdateCheckBox(@NonNull String value) {
            putString(J_GDPR_UPDATE_CHECK_BOX, value);
            return this;
        }

        @NonNull
        public Builder setAdvertisingText(@NonNull String value) {
            putString(J_GDPR_ADVERTISING_TEXT, value);
            return this;
        }

        @NonNull
        public Builder setAdvertisingCheckBox(@NonNull String value) {
            putString(J_GDPR_ADVERTISING_CHECK_BOX, value);
            return this;
        }

        @NonNull
        public Builder setSubmitButton(@NonNull String value) {
            putString(J_GDPR_SUBMIT_BUTTON, value);
            return this;
        }

        @NonNull
        public Builder setContinueButton(@NonNull String value) {
            putString(J_GDPR_CONTINUE_BUTTON, value);
            return this;
        }

        @NonNull
        public Builder setPublisherUpdateText(@NonNull String value) {
            putString(J_GDPR_PUBLISHER_UPDATE_TEXT, value);
            return this;
        }

        /**
         * Shared by every setter. A JSONException from put, such as one caused by a null key, is
         * logged under MRGSGDPR.TAG and that value is skipped, so setters never throw it.
         */
        private void putString(@NonNull String key, @NonNull String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                Log.e(MRGSGDPR.TAG, "MRGSGDPRLocalization exception: " + e.getMessage(), e);
            }
        }

        @NonNull
        public MRGSGDPRLocalization build() {
            // The built localization wraps this builder's JSONObject itself, so setters called on
            // the builder afterwards also change what that localization returns.
            return new MRGSGDPRLocalization(json);
        }
    }
}
