package games.my.mrgs.age.gate.internal.exceptions

/**
 * The store answered with an error status; code is one of MRGSAgeRangeResponseErrors' codes.
 */
class AgeRangeApiException(val code: Int, message: String?) : Exception(message)
