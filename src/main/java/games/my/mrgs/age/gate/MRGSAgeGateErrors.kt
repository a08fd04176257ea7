package games.my.mrgs.age.gate

/**
 * Errors of the age gate itself, in the MRGS domain.
 */
enum class MRGSAgeGateErrors(val code: Int, val message: String) {
    INVALID_PARAMS(1, "Invalid parameters"),
    NOT_SUPPORTED_PLATFORM(2, "This platform does not support age range checking"),
    TIMEOUT_ERROR(3, "The age range request timed out"),
    SKIPPED(4, "The age gate was skipped by compliance info")
}
