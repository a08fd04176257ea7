package games.my.mrgs.age.gate

/**
 * The user's status as the store reports it; EMPTY when the store gives none.
 */
enum class MRGSAgeRangeLegalStatus {
    VERIFIED,
    SUPERVISED,
    SUPERVISED_APPROVAL_PENDING,
    SUPERVISED_APPROVAL_DENIED,
    UNKNOWN,
    EMPTY
}
