package games.my.mrgs.age.gate

/**
 * Settings shared by every platform's age gate.
 */
class MRGSAgeGateConfig {
    /**
     * BEFORE refreshes the compliance info (which may skip the age gate) before each request.
     */
    @Volatile
    var requestAgeRangeBehavior: MRGSAgeGateRemoteConfigBehavior = MRGSAgeGateRemoteConfigBehavior.NONE

    /**
     * Zero or less waits without a limit.
     */
    @Volatile
    var requestAgeRangeTimeoutSeconds: Long = 10
}
