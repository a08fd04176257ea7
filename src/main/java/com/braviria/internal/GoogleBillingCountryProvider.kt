/*
 * Fetches the billing country code once and caches it for later callers. A fast check outside the
 * mutex returns the cached value, and the check repeats under the lock so concurrent callers make
 * only one request. Connection state is read by reflection on the client's instance. The
 * connection is ended after each attempt, whether it succeeded or failed.
 */
package com.braviria.internal

import android.content.Context

import com.braviria.internal.LogCategory.CORE

import io.ktor.client.utils.unwrapCancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class GoogleBillingCountryProvider (context: Context) {
    /**
     * If the client can't be built it stays null, so isBillingConnected is false and
     * fetchCountryCode returns null.
     */
    private val billingClient = try {
        GoogleBillingClient(context)
    } catch (e: Exception) {
        CORE.report { "Couldn't create google billing: $e" }
        null
    }
    private val mutex = Mutex()
    private var countryCode: String? = null

    suspend fun fetchCountryCode(): String? {
        if (countryCode != null) return countryCode

        if (!isBillingConnected()) return countryCode

        return mutex.withLock {
            // This return leaves fetchCountryCode directly, and withLock still releases the mutex
            // on the way out.
            if (countryCode != null) return countryCode

            if (!isBillingConnected()) return countryCode

            // The code is cached, and any failure, including the 5000 ms timeout, caches "", so
            // later calls return it without retrying.
            try {
                withTimeout(5000) {
                    requestCountryCode()
                }.also { countryCode = it }
            } catch (e: Exception) {
                CORE.report {
                    "Couldn't request google billing country code: ${e.unwrapCancellationException()}"
                }
                countryCode = ""
                ""
            } finally {
                endConnection()
            }
        }
    }

    private fun isBillingConnected(): Boolean {
        val client = billingClient ?: return false
        // client states 2 and 3 count as not connected
        if (client.state == 2 || client.state == 3) return false

        val connectionState = client.instance.javaClass.getMethod("getConnectionState").invoke(client.instance) as Int
        if (ConnectionState.byCode[connectionState] == ConnectionState.CLOSED) return false
        return true
    }

    private fun endConnection() {
        val client = billingClient ?: return
        // Failures of the reflective call are swallowed.
        runCatching {
            client.instance.javaClass.getMethod("endConnection").invoke(client.instance)
        }
    }
}
