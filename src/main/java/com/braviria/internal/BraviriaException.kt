package com.braviria.internal

/**
 * The SDK's coded error, sent to callers (Serializable) and to the page.
 */
open class BraviriaException(
    val code: Int,
    message: String,
    cause: Throwable?
) : Exception(message, cause)
