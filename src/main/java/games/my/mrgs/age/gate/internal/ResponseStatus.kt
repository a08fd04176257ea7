/*
 * Pairs each internal age-range request status with a message string and a numeric code. Every
 * code except the success one comes from MRGSAgeRangeResponseErrors, so internal results are
 * reported through that public error set.
 */
package games.my.mrgs.age.gate.internal

import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors

/**
 * msg equals the constant's own name for every entry except NO_ERROR.
 */
internal enum class ResponseStatus(val msg:String, val code:Int){
    /**
     * 0 is the only code not taken from MRGSAgeRangeResponseErrors.
     */
    NO_ERROR("SUCCESS",0),

    API_NOT_AVAILABLE("API_NOT_AVAILABLE", MRGSAgeRangeResponseErrors.API_NOT_AVAILABLE.code),
    PLAY_STORE_NOT_FOUND("PLAY_STORE_NOT_FOUND", MRGSAgeRangeResponseErrors.PLAY_STORE_NOT_FOUND.code),
    NETWORK_ERROR("NETWORK_ERROR", MRGSAgeRangeResponseErrors.NETWORK_ERROR.code),
    PLAY_SERVICES_NOT_FOUND("PLAY_SERVICES_NOT_FOUND", MRGSAgeRangeResponseErrors.PLAY_SERVICES_NOT_FOUND.code),
    CANNOT_BIND_TO_SERVICE("CANNOT_BIND_TO_SERVICE", MRGSAgeRangeResponseErrors.CANNOT_BIND_TO_SERVICE.code),
    PLAY_STORE_VERSION_OUTDATED("PLAY_STORE_VERSION_OUTDATED", MRGSAgeRangeResponseErrors.PLAY_STORE_VERSION_OUTDATED.code),
    PLAY_SERVICES_VERSION_OUTDATED("PLAY_SERVICES_VERSION_OUTDATED", MRGSAgeRangeResponseErrors.PLAY_SERVICES_VERSION_OUTDATED.code),
    CLIENT_TRANSIENT_ERROR("CLIENT_TRANSIENT_ERROR", MRGSAgeRangeResponseErrors.CLIENT_TRANSIENT_ERROR.code),
    APP_NOT_OWNED("APP_NOT_OWNED", MRGSAgeRangeResponseErrors.APP_NOT_OWNED.code),
    INTERNAL_ERROR("INTERNAL_ERROR", MRGSAgeRangeResponseErrors.INTERNAL_ERROR.code),
    /**
     * This reuses API_NOT_AVAILABLE's code, so the code alone cannot tell these two entries apart;
     * msg or the constant can.
     */
    FEATURE_NOT_SUPPORTED("FEATURE_NOT_SUPPORTED", MRGSAgeRangeResponseErrors.API_NOT_AVAILABLE.code),
    /**
     * This also reuses another entry's code, that of CLIENT_TRANSIENT_ERROR.
     */
    INTERNAL_TRANSIENT_ERROR("INTERNAL_TRANSIENT_ERROR", MRGSAgeRangeResponseErrors.CLIENT_TRANSIENT_ERROR.code)
}
