/*
 * An event from the page that carries a URL string.
 */
package com.braviria.internal

internal class JsOpenEvent(val url: String) : Event(EventSource.JS)
