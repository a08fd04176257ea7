package com.braviria.internal

internal class SystemVolumeException(cause: Exception) : ActivityException(
    20010,
    "Couldn't get system volume",
    cause
)
