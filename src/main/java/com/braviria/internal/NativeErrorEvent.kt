package com.braviria.internal

/**
 * The error level may be null and is passed to Event unchanged.
 */
class NativeErrorEvent(
    val error: ActivityException,
    level: ErrorLevel?,
) : Event(EventSource.NATIVE, level)
