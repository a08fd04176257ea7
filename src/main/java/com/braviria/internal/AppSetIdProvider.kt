/*
 * Supplies the app set ID when the AppSet class is on the classpath and Google Play services
 * reports success. The availability check is lazy and runs once; getOrRequest hands the actual
 * fetch to AppSetIdRequest on the io dispatcher and otherwise returns the cached idInfo.
 */
package com.braviria.internal

import android.content.Context

import com.braviria.internal.identifier.IdProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.coroutines.withContext

internal class AppSetIdProvider(val context: Context) : IdProvider {

    @Volatile
    var idInfo: IdProvider.IdInfo? = null

    /**
     * Lazily computed on the first read of isAvailable and reused afterwards.
     */
    private val availability = lazy { checkAvailable(this) }

    override val isAvailable: Boolean by availability

    override val idLast: String?
        get() = idInfo?.id

    override val isLimitAdTracking: Boolean
        get() = idInfo?.isLimitAdTracking ?: true

    /**
     * Passes AppSetIdRequest as the coroutine block for withContext and returns whatever it
     * produces; a cached or unavailable result skips the request.
     */
    override suspend fun getOrRequest(): IdProvider.IdInfo? {
        return if (isAvailable && idInfo == null)
            withContext(AppDispatchers.io, AppSetIdRequest(this))
        else idInfo
    }

    companion object {

        @Suppress("TooGenericExceptionCaught")
        private fun checkAvailable(provider: AppSetIdProvider): Boolean {
            return try {
                // The class check comes first, so Play services is queried only when the AppSet
                // API is present; any Throwable, including linkage errors, counts as unavailable.
                ClassChecker.hasClass("com.google.android.gms.appset.AppSet") &&
                        GoogleApiAvailability.getInstance()
                            .isGooglePlayServicesAvailable(provider.context) == ConnectionResult.SUCCESS
            } catch (e: Throwable) {
                LogCategory.CORE.debug { "ASID is not available, cause: $e" }
                false
            }
        }
    }
}
