package games.my.mrgs.ump.internal

/**
 * Where a setup stands. setupUmp moves NONE to FINISHED when the consent update succeeds, or first
 * to TIMEOUT or NOT_TCF_COUNTRY when it skips; reset() returns it to NONE.
 */
internal enum class SetupState {
    NONE,
    REQUESTED,
    READY,
    FINISHED,
    TIMEOUT,
    NOT_TCF_COUNTRY
}
