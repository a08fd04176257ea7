/*
 * Resolves a store country code for a platform. initialize records the default platform and
 * registers a Google store. requestCountryCode then picks the first registered store for the given
 * or default platform, fetches its code, saves a Google Play code to user defaults and returns the
 * outcome wrapped in a Result.
 */
package games.my.mrgs.internal.store

import android.content.Context

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.internal.utils.unwrapCancellationException

internal object CountryStoreProvider {

    private val supportedStores = mutableListOf<Store>()

    private lateinit var targetPlatform: MRGSPlatform

    fun initialize(context: Context, targetPlatform: MRGSPlatform) {
        CountryStoreProvider.targetPlatform = targetPlatform
        // If constructing the store throws, nothing is registered and every request fails with
        // NoSupportedStoreException.
        runCatching {
            supportedStores.add(GoogleStore(context))
        }
    }

    suspend fun requestCountryCode(targetPlatform: MRGSPlatform? = null): Result<StoreCountryCode> {
        // Called without an argument before initialize, this throws
        // UninitializedPropertyAccessException, which is not caught here.
        val platform = targetPlatform ?: CountryStoreProvider.targetPlatform
        val store = supportedStores.firstOrNull { it.id.targetPlatform == platform }
            ?: return Result.failure(NoSupportedStoreException("No supported store for platform $platform"))

        return kotlin.runCatching {
            val countryCode = store.getCountryCode().requireNotEmpty()
            if (store.id == StoreId.GOOGLE_PLAY_STORE) {
                MRGS.setUserDefaults("billing.google.country_code", countryCode)
            }

            StoreCountryCode(
                storeId = store.id,
                countryCode = countryCode
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(it.unwrapCancellationException()) }
        )
    }
}
