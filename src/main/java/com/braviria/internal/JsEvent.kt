/*
 * Event fixed to the JS source, with a null level.
 */
package com.braviria.internal

class JsEvent : Event(
    EventSource.JS,
    null,
)
