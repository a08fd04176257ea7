/*
 * Contract for a provider that reports its last id and availability, and fetches id info by
 * suspending.
 */
package com.braviria.internal.identifier

import com.braviria.InternalAPI

@InternalAPI
interface IdProvider {
    val isLimitAdTracking: Boolean
    val idLast: String?
    val isAvailable: Boolean
    suspend fun getOrRequest(): IdInfo?

    data class IdInfo(val id: String, val isLimitAdTracking: Boolean)
}
