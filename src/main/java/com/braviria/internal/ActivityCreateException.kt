/*
 * Exception for a failed super onCreate call in the activity, carrying code 10025 and the original
 * exception as cause.
 */
package com.braviria.internal

internal class ActivityCreateException(e: Exception) :
    BraviriaException(
        10025,
        "Couldn't call super#onCreate in BraviriaActivity",
        cause = e
    )
