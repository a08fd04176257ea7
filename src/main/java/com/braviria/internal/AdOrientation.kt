/*
 * Ad screen orientation; AUTO is the only value defined.
 */
package com.braviria.internal

internal enum class AdOrientation { AUTO }
