/*
 * A BraviriaException with the fixed code 20011 that always has a cause.
 */
package com.braviria.internal

internal class OpenUrlException(message: String, cause: Exception) : BraviriaException(
    20011,
    message,
    cause
)
