package games.my.mrgs.internal

import android.content.Context

import games.my.mrgs.MRGService

import java.util.Optional
import java.util.UUID

/**
 * Keeps the device's GDPR hash, the id that the compliance, GDPR and privacy requests send as gdprHash.
 */
object MRGSIDCache {
    private const val PREFERENCES = "mrgs_id_cache"
    private const val GDPR_HASH = "gdpr_hash"

    @Volatile
    private var gdprHash: String? = null

    @JvmStatic
    fun getGDPRHash(): Optional<String> {
        gdprHash?.let { return Optional.of(it) }
        val stored = MRGService.getAppContext()
            ?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            ?.getString(GDPR_HASH, null)
        gdprHash = stored
        return Optional.ofNullable(stored)
    }

    /**
     * Returns the kept hash, or makes and keeps a new one.
     */
    @JvmStatic
    @Synchronized
    fun generateGDPRHash(): String {
        getGDPRHash().orElse(null)?.let { return it }
        val hash = UUID.randomUUID().toString().replace("-", "")
        gdprHash = hash
        MRGService.getAppContext()
            ?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            ?.edit()?.putString(GDPR_HASH, hash)?.apply()
        return hash
    }
}
