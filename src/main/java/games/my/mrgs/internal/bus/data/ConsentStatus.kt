/*
 * Lists the consent states carried by the dispatcher's consent flow.
 */
package games.my.mrgs.internal.bus.data

enum class ConsentStatus {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT,
    AGE_RESTRICTED,
    PROCESSING,
    READY
}
