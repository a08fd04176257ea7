/*
 * An ad's status; UNKNOWN is the only value defined.
 */
package com.braviria.internal

internal enum class AdStatus { UNKNOWN }
