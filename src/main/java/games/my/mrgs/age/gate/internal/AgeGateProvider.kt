/*
 * Holds process-wide age-gate state: one cached MRGSAgeGate per platform, project credentials from
 * setUp, and storages for pending events and the last response. logEvent stores an event first
 * and, once setUp has supplied non-empty credentials, triggers sendEvents. sendEvents reads every
 * stored event on a background thread, posts them through Api, and removes that batch only on
 * success. Events logged before setUp stay stored and go out with a later send.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils

internal object AgeGateProvider {
    /**
     * One lazily created stub is shared by every platform without a dedicated implementation.
     */
    private val stub: UnsupportedAgeGate by lazy { UnsupportedAgeGate() }
    internal val config: MRGSAgeGateConfig = MRGSAgeGateConfig()
    private val api: Api = Api()
    private val storage = EventStorage()
    private val lastResponseStorage = LastResponseStorage()
    /**
     * Writes happen only under synchronized(this), but of() also reads the map without the lock.
     */
    private val instances = mutableMapOf<MRGSPlatform, MRGSAgeGate>()
    private val sendingMonitor = Object()
    internal var projectId: String? = null
        private set
    private var projectSecret: String? = null

    @JvmStatic
    fun of(platform: MRGSPlatform): MRGSAgeGate =
        instances[platform] ?: synchronized(this) {
            // Second lookup inside the lock ensures two racing callers create only one instance
            // per platform.
            instances[platform] ?: createAgeGate(platform).also { instances[platform] = it }
        }

    private fun createAgeGate(platform: MRGSPlatform): MRGSAgeGate {
        return when (platform) {
            MRGSPlatform.ANDROID -> GoogleAgeGate()
            MRGSPlatform.SAMSUNG -> SamsungAgeGate()
            MRGSPlatform.AMAZON -> AmazonAgeGate()
            else -> stub
        }
    }

    fun setUp(context: Context, projectId: String, projectSecret: String) {
        // Only the first four characters of the secret are logged.
        Log.d("MRGService", "[MRGSAgeGate] #setUp: projectId=$projectId, projectSecret=${projectSecret.take(4)}....")

        this.projectId = projectId
        this.projectSecret = projectSecret

        MRGSGDPR.getInstance().setup(context, projectId, projectSecret)
    }

    fun rememberLastResponse(context: Context, response: MRGSAgeRangeResponse) {
        lastResponseStorage.write(context, response)
    }

    fun lastResponse(context: Context): MRGSAgeRangeResponse? {
        return lastResponseStorage.read(context)
    }

    fun forgetLastResponse(context: Context) {
        lastResponseStorage.clear(context)
    }

    fun logEvent(context: Context, event: Event) {
        MRGServiceImpl.setAppContext(context)
        storage.write(context, event)

        // Copied into locals so the null check smart-casts and later changes to the fields don't
        // affect this call.
        val projectId = this.projectId
        val projectSecret = this.projectSecret

        if (projectId.isNullOrEmpty() || projectSecret.isNullOrEmpty()) {
            Log.w("MRGService", "[MRGSAgeGate] #logEvent couldn't send events, cause: projectId or projectSecret wasn't set up")
            return
        }

        sendEvents(context, projectId, projectSecret)
    }

    fun sendEvents(context: Context, projectId: String, projectSecret: String) {
        ThreadUtils.invokeInBackground {
            // Serializes the read, post and remove sequence so two background sends don't post the
            // same stored events at once.
            synchronized(sendingMonitor) {
                val events = storage.read(context)

                if (events.isNotEmpty()) {
                    val gdprHash = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDPRHash())
                    api.logEvents(projectId, projectSecret, gdprHash, events) { succeeded ->
                        if (succeeded) {
                            // Removes only the events read into this batch; events written after
                            // the read stay for the next send.
                            storage.remove(context, events)
                        }
                    }
                }

            }
        }
    }
}
