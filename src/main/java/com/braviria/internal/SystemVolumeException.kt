/*
 * Exception with error code 20010 that wraps the failure from reading the system volume.
 */
package com.braviria.internal

internal class SystemVolumeException(cause: Exception) : BraviriaException(
    20010,
    "Couldn't get system volume",
    cause
)
