/*
 * A mutable implementation of MRGSAgeRangeResponse that GoogleAgeGate, the provider query and
 * LastResponseStorage fill field by field. Each getter has a matching public setter, which lets
 * Kotlin code assign the values as properties inside AgeRangeResponse { ... }. A fresh instance
 * has status EMPTY and every other field null. sendError hands the game exactly that when age gate
 * errors are skipped.
 */
package games.my.mrgs.age.gate.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus;
import games.my.mrgs.age.gate.MRGSAgeRangeResponse;

/**
 * The response the age gates fill: a plain bean, so Kotlin sets it both through setters and
 * through property assignment (see AgeRangeResponse { ... } in AgeRangeResponses.kt).
 */
public final class AgeRangeResponse extends MRGSAgeRangeResponse {
    @NonNull
    private MRGSAgeRangeLegalStatus userLegalStatus = MRGSAgeRangeLegalStatus.EMPTY;
    private Integer ageLower;
    private Integer ageUpper;
    private String userId;
    private String installId;
    /**
     * Holds epoch milliseconds. GoogleAgeGate fills it from Date.time, and the provider path fills
     * it from a parsed timestamp string.
     */
    private Long mostRecentApprovalDate;

    @NonNull
    @Override
    public MRGSAgeRangeLegalStatus getUserLegalStatus() {
        return userLegalStatus;
    }

    public void setUserLegalStatus(@NonNull MRGSAgeRangeLegalStatus userLegalStatus) {
        this.userLegalStatus = userLegalStatus;
    }

    @Nullable
    @Override
    public Integer getAgeLower() {
        return ageLower;
    }

    public void setAgeLower(@Nullable Integer ageLower) {
        this.ageLower = ageLower;
    }

    @Nullable
    @Override
    public Integer getAgeUpper() {
        return ageUpper;
    }

    public void setAgeUpper(@Nullable Integer ageUpper) {
        this.ageUpper = ageUpper;
    }

    @Nullable
    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    @Override
    public String getInstallId() {
        return installId;
    }

    public void setInstallId(@Nullable String installId) {
        this.installId = installId;
    }

    @Nullable
    @Override
    public Long getMostRecentApprovalDate() {
        return mostRecentApprovalDate;
    }

    public void setMostRecentApprovalDate(@Nullable Long mostRecentApprovalDate) {
        this.mostRecentApprovalDate = mostRecentApprovalDate;
    }

    @NonNull
    @Override
    public String toString() {
        // The text names the public type and prints null for each unset field, so a fresh instance
        // gives MRGSAgeRangeResponse{userLegalStatus=EMPTY, ageLower=null, ...}.
        return "MRGSAgeRangeResponse{userLegalStatus=" + userLegalStatus +
                ", ageLower=" + ageLower +
                ", ageUpper=" + ageUpper +
                ", userId=" + userId +
                ", installId=" + installId +
                ", mostRecentApprovalDate=" + mostRecentApprovalDate + '}';
    }
}
