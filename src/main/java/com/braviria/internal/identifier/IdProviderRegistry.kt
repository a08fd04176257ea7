/*
 * Keeps id providers in a concurrent map keyed by string, and looks them up by IdType's enum name.
 * register accepts any string, so registering under an IdType's name replaces that provider.
 * Unknown types give null or false.
 */
package com.braviria.internal.identifier

import com.braviria.internal.IdType
import io.ktor.util.collections.ConcurrentMap

internal class IdProviderRegistry(initialProviders: LinkedHashMap<IdType, IdProvider>) {
    private val providers =
        ConcurrentMap<String, IdProvider>().apply { initialProviders.forEach { (key, value) -> this[key.name] = value } }

    fun getLastId(type: IdType): String? = providers[type.name]?.idLast
    fun isAvailable(type: IdType): Boolean = providers[type.name]?.isAvailable == true
    suspend fun requestId(type: IdType): IdProvider.IdInfo? = providers[type.name]?.getOrRequest()
    fun register(idName: String, provider: IdProvider) {
        providers[idName] = provider
    }
}
