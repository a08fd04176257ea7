/*
 * Product kinds, each with the lowercase string key it maps to.
 */
package games.my.mrgs.internal.payautotracker

enum class ProductType(val key: String) {
    INAPP("inapp"), SUBS("subs")
}
