/*
 * Provides the device advertising ID and its limit-ad-tracking flag, read from the two
 * Settings.Secure entries "advertising_id" and "limit_ad_tracking". Availability is probed once,
 * lazily; getOrRequest then reads both settings on the io dispatcher, caches the pair in idInfo
 * and serves the cached value on later calls.
 */
package com.braviria.internal

import android.content.Context
import android.provider.Settings

import com.braviria.internal.identifier.IdProvider

import kotlinx.coroutines.withContext

internal class AfidProvider(private val context: Context) : IdProvider {

    /**
     * Cached result shared between getOrRequest and the two getters; volatile so a value written
     * on the io dispatcher is seen by readers on other threads.
     */
    @Volatile
    var idInfo: IdProvider.IdInfo? = null

    /**
     * Evaluated on first access of isAvailable only, so the settings probe runs at most once per
     * provider.
     */
    private val availability = lazy { checkAvailable(this) }

    override val isAvailable: Boolean by availability

    override val idLast: String?
        get() = idInfo?.id

    /**
     * Reports true until an ID has been fetched, so ad tracking counts as limited by default.
     */
    override val isLimitAdTracking: Boolean
        get() = idInfo?.isLimitAdTracking ?: true

    /**
     * Queries the settings only when the provider is available and nothing is cached; otherwise it
     * returns idInfo as is, which stays null when the provider is unavailable. Any failure is
     * logged and yields null without caching, so a later call retries.
     */
    override suspend fun getOrRequest(): IdProvider.IdInfo? {
        return if (isAvailable && idInfo == null) {
            withContext(AppDispatchers.io) {
                try {
                    val resolver = context.contentResolver
                    // A missing ID is stored as an empty string rather than null.
                    val adId = Settings.Secure.getString(resolver, "advertising_id") ?: ""
                    // getInt without a default throws SettingNotFoundException when the entry is
                    // absent; the catch below handles it.
                    val isLimit = Settings.Secure.getInt(resolver, "limit_ad_tracking") == 1

                    idInfo = IdProvider.IdInfo(adId, isLimit)
                    idInfo
                } catch (e: Exception) {
                    LogCategory.CORE.error(e) { "Couldn't request AFID" }
                    null
                }
            }
        } else {
            idInfo
        }
    }

    companion object {

        /**
         * Treats the provider as available only if both settings can be read. Just
         * SettingNotFoundException is caught here, so other exceptions reach the caller of
         * isAvailable.
         */
        private fun checkAvailable(provider: AfidProvider): Boolean {
            return try {
                with(provider.context.contentResolver) {
                    Settings.Secure.getString(this, "advertising_id")
                    Settings.Secure.getInt(this, "limit_ad_tracking")
                }

                true
            } catch (e: Settings.SettingNotFoundException) {
                LogCategory.CORE.debug { "AFID is not available, cause: $e" }
                false
            }
        }
    }
}
