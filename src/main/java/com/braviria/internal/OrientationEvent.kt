/*
 * JavaScript-sourced event carrying the ad orientation it reports.
 */
package com.braviria.internal

internal class OrientationEvent(val orientation: AdOrientation) :
    Event(EventSource.JS, null)
