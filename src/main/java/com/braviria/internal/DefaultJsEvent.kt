/*
 * Event originating from JavaScript with no further payload.
 */
package com.braviria.internal

internal class DefaultJsEvent : Event(EventSource.JS, null)
