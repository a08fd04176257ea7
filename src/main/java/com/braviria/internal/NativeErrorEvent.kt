/*
 * Event from the native source that carries a BraviriaException and an optional error level.
 */
package com.braviria.internal

class NativeErrorEvent(
    val error: BraviriaException,
    level: ErrorLevel?,
) : Event(EventSource.NATIVE, level)
