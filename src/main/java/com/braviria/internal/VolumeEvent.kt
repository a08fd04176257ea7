/*
 * Carries a volume change as its old and new integer values.
 */
package com.braviria.internal

class VolumeEvent(val oldVolume: Int, val newVolume: Int)
