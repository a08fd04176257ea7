/*
 * Mutable options for one agreement screen, filled through setters and read by the GDPR module.
 * copy duplicates every field, so later changes to one object don't reach the other. The
 * localization reference is shared between them, not cloned. The background defaults to opaque
 * white, and every flag defaults to false.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Options of one agreement screen: the asset files per reason (empty means the default file), the advertising
 * choice, the background colour, links in the in-app browser, the automatic COPPA flow and the localization.
 */
@Keep
public class MRGSGDPRShowParams {
    /**
     * Each file name belongs to one show case: the initial screen, a version update, a publisher
     * update, and the first PIPA screen.
     */
    @Nullable
    private String initialAgreementFile;
    @Nullable
    private String updateAgreementFile;
    @Nullable
    private String publisherUpdateFile;
    @Nullable
    private String pipaInitialAgreementFile;
    private boolean withAdvertising;
    private int backgroundColor = Color.WHITE;
    private boolean useWebViewForExternalLinks;
    private boolean automaticCOPPAFlowEnabled;
    @Nullable
    private MRGSGDPRLocalization localization;

    @NonNull
    public MRGSGDPRShowParams copy() {
        MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        copy.pipaInitialAgreementFile = pipaInitialAgreementFile;
        copy.withAdvertising = withAdvertising;
        copy.backgroundColor = backgroundColor;
        copy.useWebViewForExternalLinks = useWebViewForExternalLinks;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        copy.localization = localization;
        return copy;
    }

    @Nullable
    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(@Nullable String fileName) {
        initialAgreementFile = fileName;
    }

    @Nullable
    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(@Nullable String fileName) {
        updateAgreementFile = fileName;
    }

    @Nullable
    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(@Nullable String fileName) {
        publisherUpdateFile = fileName;
    }

    @Nullable
    public String getPipaInitialAgreementFile() {
        return pipaInitialAgreementFile;
    }

    public void setPipaInitialAgreementFile(@Nullable String fileName) {
        pipaInitialAgreementFile = fileName;
    }

    public boolean withAdvertising() {
        return withAdvertising;
    }

    /**
     * Overloads the getter's name. The argument sets whether the screen offers the advertising
     * choice.
     */
    public void withAdvertising(boolean value) {
        withAdvertising = value;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Components from 0 to 255, opaque.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb packs alpha 0xFF with red, green and blue in the lower bytes, so (255, 128, 0)
        // gives 0xFFFF8000.
        backgroundColor = Color.rgb(red, green, blue);
    }

    /**
     * Components from 0 to 1.
     */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        // Each float is scaled by 255 and rounded, so 0.5 becomes 128 (127.5 rounds up) and alpha
        // 1 gives 255. Color.argb takes alpha first, unlike this method's own argument order.
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    /**
     * Reads the value set through setUseWebViewForExternalLinks: whether agreement links open in
     * the in-app browser.
     */
    public boolean isExternalLinksInWebViewAllowed() {
        return useWebViewForExternalLinks;
    }

    public void setUseWebViewForExternalLinks(boolean value) {
        useWebViewForExternalLinks = value;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean value) {
        automaticCOPPAFlowEnabled = value;
    }

    @Nullable
    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(@Nullable MRGSGDPRLocalization localization) {
        this.localization = localization;
    }
}
