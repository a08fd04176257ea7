package games.my.mrgs.age.gate.internal.exceptions

/**
 * The age gate stopped by itself; code is one of MRGSAgeGateErrors' codes.
 */
class MRGSAgeGateException(val code: Int, message: String?) : Exception(message)
