package games.my.mrgs.internal.hostchecker

/**
 * These constants are private to this file.
 */
private const val TAG = "MRGSHostChecker"
private const val MAX_CONCURRENT_CHECKS = 8
