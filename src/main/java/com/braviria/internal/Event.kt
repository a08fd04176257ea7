package com.braviria.internal

/**
 * An ad event: from the page (JS) or from the SDK (NATIVE); errors carry a level.
 */
abstract class Event(val source: EventSource, val level: ErrorLevel? = null)

enum class EventSource { JS, NATIVE }

enum class ErrorLevel { WARNING, ERROR }
