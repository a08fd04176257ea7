/*
 * Request error with code -1 that uses the cause's message, or an empty message when the cause has
 * none.
 */
package com.braviria.internal

internal class RequestFailure(cause: Exception) : BraviriaException(-1, cause.message ?: "", cause)
