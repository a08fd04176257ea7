/*
 * An Event from source JS that carries the given ErrorDetail.
 */
package com.braviria.internal

import com.braviria.internal.EventSource.JS

internal class JsError(val error: ErrorDetail): Event(JS)
