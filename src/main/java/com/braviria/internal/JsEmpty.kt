/*
 * An Event from source JS that carries no data of its own.
 */
package com.braviria.internal

import com.braviria.internal.EventSource.JS

internal class JsEmpty : Event(JS)
