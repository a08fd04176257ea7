/*
 * Maps a payment source to the string key held in source.
 */
package games.my.mrgs.internal.bus.data

enum class PaymentSource(val source: String) {
    GOOGLE("google")
}
