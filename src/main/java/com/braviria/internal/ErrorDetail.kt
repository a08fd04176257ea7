/*
 * Holds a plain error message string.
 */
package com.braviria.internal

internal class ErrorDetail(val message: String)
