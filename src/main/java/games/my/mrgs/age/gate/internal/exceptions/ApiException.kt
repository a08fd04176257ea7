package games.my.mrgs.age.gate.internal.exceptions

/**
 * The store's API failed with its own result code.
 */
class ApiException(val code: Int, message: String?) : Exception(message)
