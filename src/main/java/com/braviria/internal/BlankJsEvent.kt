/*
 * Event originating from JavaScript with no further payload.
 */
package com.braviria.internal

internal class BlankJsEvent : Event(EventSource.JS, null)
