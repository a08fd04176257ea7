/*
 * A native event that carries a URL string.
 */
package com.braviria.internal

internal class ExternalOpenEvent(val url: String) : Event(EventSource.NATIVE)
