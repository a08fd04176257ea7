package com.braviria.internal

/**
 * Identifier kinds; the registry keys providers by these names.
 */
internal enum class IdType { GAID, AFID, ASID, OPEN_UDID }
