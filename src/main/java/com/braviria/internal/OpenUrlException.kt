package com.braviria.internal

internal class OpenUrlException(message: String, cause: Exception) : ActivityException(
    20011,
    message,
    cause
)
