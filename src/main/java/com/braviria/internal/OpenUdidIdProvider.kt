/*
 * Supplies an id read from a private preferences file, but only when a specific class is found on
 * the classpath. The preferences and that class check are each computed lazily, once. Each
 * successful read replaces the cached IdInfo that the getters report.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences

import com.braviria.internal.LogCategory.CORE
import com.braviria.internal.identifier.IdProvider
import com.braviria.internal.identifier.IdProvider.IdInfo

import kotlinx.coroutines.withContext

internal class OpenUdidIdProvider(private val context: Context) : IdProvider {
    private val prefs = lazy { openPrefs() }
    private val available = lazy { isMrgsInstalled() }

    @Volatile
    private var cachedIdInfo: IdInfo? = null

    /**
     * True until a read has succeeded, since nothing is cached before then.
     */
    override val isLimitAdTracking: Boolean
        get() = cachedIdInfo?.isLimitAdTracking ?: true

    override val idLast: String?
        get() = cachedIdInfo?.id

    override suspend fun getOrRequest(): IdInfo? {
        // Availability never changes after its first check, and the cache is only written below,
        // so this branch returns null.
        if (!available.value) return cachedIdInfo

        return withContext(AppDispatchers.io) {
            try {
                IdInfo(prefs.value.getString(KEY_OPEN_UDID, "") ?: "", false).also { cachedIdInfo = it }
            } catch (e: Exception) {
                CORE.error(e) {
                    "Couldn't request MRGS device id"
                }
                null
            }
        }
    }

    override val isAvailable: Boolean
        get() = available.value

    private fun openPrefs(): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun isMrgsInstalled(): Boolean {
        return ClassChecker.hasClass("games.my.mrgs.MRGService")
    }

    companion object {
        private const val PREF_NAME = "open_udid_cache"
        private const val KEY_OPEN_UDID = "openUdid"
    }
}
