/*
 * Holds a single color as an Android int, nothing else.
 */
package com.braviria.internal

internal class BackgroundColor(val color: Int)
