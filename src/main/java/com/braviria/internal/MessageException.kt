package com.braviria.internal

internal class MessageException : ActivityException {
    constructor(message: String) : super(1, message, null)
    constructor(message: String, cause: Throwable?) : super(
        1,
        message,
        cause
    )
}
