/*
 * An Event from source JS that has no fields.
 */
package com.braviria.internal

import com.braviria.internal.EventSource.JS

internal class JsSuccess: Event(JS)
