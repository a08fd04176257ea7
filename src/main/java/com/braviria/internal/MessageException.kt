/*
 * Exception with error code 1, built from a message and optionally a cause.
 */
package com.braviria.internal

internal class MessageException : BraviriaException {
    constructor(message: String) : super(1, message, null)
    constructor(message: String, cause: Throwable?) : super(
        1,
        message,
        cause
    )
}
