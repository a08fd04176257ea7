/*
 * JavaScript-sourced event by default, carrying an optional error code and subcode.
 */
package com.braviria.internal

internal class CodedEvent(
    source: EventSource = EventSource.JS,
    val errorCode: Int? = null,
    val errorSubcode: Int? = null
) : Event(source, null)
