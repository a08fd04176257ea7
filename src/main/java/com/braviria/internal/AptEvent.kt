package com.braviria.internal

/**
 * An event that the page sent through the bridge.
 */
internal class AptEvent(
    val name: String,
    val eventId: String,
    val tsMs: Long,
    val params: Map<String, Any?>?
) : Event(EventSource.JS)
