package games.my.mrgs.internal.store

/**
 * An app store that can tell the user's country.
 */
internal interface Store {
    val id: StoreId

    /**
     * The country code the store reports now; throws when the store can't be asked.
     */
    suspend fun getCountryCode(): String?

    /**
     * False once the store has reported that it can't be used on this device.
     */
    fun isAvailable(): Boolean

    fun getLastKnownCountryCode(): String?
}
