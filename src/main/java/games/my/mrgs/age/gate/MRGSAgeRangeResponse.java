package games.my.mrgs.age.gate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The user's age range as the store reported it. Bounds, ids and the approval date (epoch
 * milliseconds) are null when the store gives none.
 */
public abstract class MRGSAgeRangeResponse {

    @NonNull
    public abstract MRGSAgeRangeLegalStatus getUserLegalStatus();

    @Nullable
    public abstract Integer getAgeLower();

    @Nullable
    public abstract Integer getAgeUpper();

    @Nullable
    public abstract String getUserId();

    @Nullable
    public abstract String getInstallId();

    @Nullable
    public abstract Long getMostRecentApprovalDate();
}
