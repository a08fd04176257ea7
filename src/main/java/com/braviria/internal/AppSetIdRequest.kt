package com.braviria.internal

import com.braviria.internal.identifier.IdProvider
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.CoroutineScope

/**
 * Asks Play services for the app set id (blocking, on the caller's background dispatcher) and caches it.
 */
internal class AppSetIdRequest(private val provider: AppSetIdProvider) :
    suspend (CoroutineScope) -> IdProvider.IdInfo? {
    override suspend fun invoke(scope: CoroutineScope): IdProvider.IdInfo? =
        try {
            val info = Tasks.await(AppSet.getClient(provider.context).appSetIdInfo)
            IdProvider.IdInfo(info.id, false).also { provider.idInfo = it }
        } catch (e: Exception) {
            LogCategory.CORE.error(e) { "Couldn't request ASID" }
            null
        }
}
