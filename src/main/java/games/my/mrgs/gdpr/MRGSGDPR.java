/*
 * Declares the public consent API as an abstract class whose getInstance lazily creates and
 * returns one shared GDPR implementation for the process. Callers reach every operation through
 * that instance. setup takes the project credentials, shouldShowAgreement reports a show reason
 * and agreement pair through a consumer, and the showAgreement overloads accept optional display
 * params and an optional result consumer. CCPA preference methods and agreement accessors take an
 * Activity or Context on each call. Older delegate and status callback interfaces, along with many
 * methods, remain declared but are marked deprecated.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@Keep
@SuppressWarnings("unused")
public abstract class MRGSGDPR {

    /**
     * Deprecated callback pair: userHasAcceptedGDPR carries the advertising choice, while
     * errorShowingAgreement carries no detail.
     */
    @Keep
    @SuppressWarnings("unused")
    @Deprecated()
    public interface MRGSGDPRDelegate {

        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    /**
     * Deprecated one-method callback receiving whether GDPR applies; it is the parameter type of
     * checkIfUserGetsUnderGDPR and shouldShowGDPR.
     */
    @Keep
    @SuppressWarnings("unused")
    @Deprecated()
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean isGDPR);
    }

    /**
     * Listener passed to setOnShowListener; both callbacks take non-null arguments, a show result
     * on acceptance and an MRGSError on failure.
     */
    public interface OnShowListener {
        void onAgreementAccepted(@NonNull MRGSGDRPShowResult result);

        void onAgreementError(@NonNull MRGSError error);
    }

    @Keep
    @NonNull
    public static final String TAG = "MRGSGDPR";

    /**
     * Volatile, so a thread that reads a non-null value without taking the lock sees a fully
     * constructed instance.
     */
    @Nullable
    private volatile static MRGSGDPR inst;

    @NonNull
    public static MRGSGDPR getInstance() {
        // Reads the volatile field once into a local. The repeated check inside the lock ensures
        // that two threads racing on first use still create only one GDPR.
        MRGSGDPR localInst = inst;
        if (localInst == null) {
            synchronized (MRGSGDPR.class) {
                localInst = inst;
                if (localInst == null) {
                    inst = localInst = new GDPR();
                }
            }
        }
        return localInst;
    }

    @Keep
    public abstract void setup(@NonNull Context appContext, @NonNull String projectId, @NonNull String projectSecret);

    @Keep
    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    @Keep
    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    @Keep
    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int preference);

    /**
     * Results come back through the consumer as a show reason paired with an agreement rather than
     * as a return value.
     */
    @Keep
    public abstract void shouldShowAgreement(@NonNull Activity activity, @NonNull BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> agreementResultConsumer);

    @Keep
    public abstract void showAgreement(@NonNull Activity activity);

    @Keep
    public abstract void showAgreement(@NonNull Activity activity, @NonNull MRGSGDPRShowParams params);

    /**
     * In these two overloads the consumer may be null; when used, it is typed to receive a show
     * result or an MRGSError.
     */
    @Keep
    public abstract void showAgreement(@NonNull Activity activity, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> agreementResultConsumer);

    @Keep
    public abstract void showAgreement(@NonNull Activity activity, @NonNull MRGSGDPRShowParams params, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> agreementResultConsumer);

    /**
     * The signature allows null here.
     */
    @Keep
    public abstract void setOnShowListener(@Nullable OnShowListener onShowListener);

    @Keep
    public abstract void resetModule(@NonNull Context context);

    @Keep
    public abstract void onAgreementAccepted(@NonNull Context context, boolean allowAdvertising);

    @Deprecated
    @Keep
    public abstract void setUserHasAcceptedAgreement(@NonNull Context context, boolean isGDPR, boolean withAdvertising, @Nullable String agreementVersion);

    @Deprecated
    @Keep
    public abstract int getAgreedVersion(@NonNull Context context);

    @Deprecated
    @Keep
    public abstract int getAgreementTime(@NonNull Context context);

    @Keep
    public abstract void onlyEU(boolean onlyEU);

    @Deprecated
    @Keep
    public abstract void withAdvertising(boolean withAdvertising);

    @Deprecated
    @Keep
    public abstract void enableAutomaticCOPPAFlow(@NonNull String appId, @Nullable String appSecret);

    @Deprecated
    @Keep
    public abstract void checkIfUserGetsUnderGDPR(@NonNull Activity activity, @Nullable String projectId, @NonNull MRGSGDPRAsyncStatus callback);

    @Deprecated
    @Keep
    public abstract void shouldShowGDPR(@NonNull Activity activity, @Nullable String appId, boolean isEUOnly, @NonNull MRGSGDPRAsyncStatus callback);

    @Deprecated
    @Keep
    public abstract void setPublisherUpdateFile(@Nullable String publisherUpdateFile);

    @Deprecated
    @Keep
    public abstract void showDefaultAgreementAtActivity(@NonNull Activity activity, @NonNull String language);

    @Deprecated
    @Keep
    public abstract void setDelegate(@NonNull MRGSGDPRDelegate delegate);

    @Deprecated
    @Keep
    public abstract void setLocalizationLanguage(@NonNull String language);

    @Deprecated
    @Keep
    public abstract void setBackgroundColor(int red, int green, int blue);

    @Deprecated
    @Keep
    public abstract void setBackgroundColor(float red, float green, float blue);

    @Deprecated
    @Keep
    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    @Deprecated
    @Keep
    public abstract void setUseWebViewForExternalLinks(boolean useWebView);

    @Deprecated
    @Nullable
    @Keep
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);

    /**
     * Non-deprecated counterpart of getSupportedLocalizations that returns full localization
     * objects; it may return null.
     */
    @Nullable
    @Keep
    public abstract List<MRGSGDPRLocalization> getLocalizations(@NonNull Context context);

    @Deprecated
    @Keep
    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull String filePath, @NonNull String language);

    @Keep
    public abstract void openLinkInWebView(@NonNull Context context, @NonNull String url, @NonNull String language);

    @Keep
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context);
}
