package games.my.mrgs.ump.internal

/**
 * How much of the TCF purposes and vendors the user accepted. The declaration order gives the
 * metric ids 2, 3 and 4.
 */
internal enum class AcceptanceLevel {
    ACCEPTED_ALL,
    DECLINED_ALL,
    PARTIAL
}
