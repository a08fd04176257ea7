/*
 * Pairs a store identifier with the country code that store reported.
 */
package games.my.mrgs.internal.store

public data class StoreCountryCode(
    public var storeId: StoreId,
    public var countryCode: String
)
