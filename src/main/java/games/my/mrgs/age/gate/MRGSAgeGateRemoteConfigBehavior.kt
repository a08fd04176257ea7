package games.my.mrgs.age.gate

/**
 * Whether requestAgeRange asks the server for fresh compliance info first.
 */
enum class MRGSAgeGateRemoteConfigBehavior {
    NONE,
    BEFORE
}
