/*
 * Keeps the SDK's process-wide state in one eagerly created singleton. initialize builds an
 * IdProviderRegistry of four identifier providers and wraps it in a DefaultCore. It then hands
 * that core to every module added so far and runs the impression activator, if one was set.
 * initialize, addModule and setImpressionListeningActivator are synchronized on the instance, so
 * they apply in a single order. isInitialized is volatile, so it can also be read from outside
 * that lock.
 */
package com.braviria

import android.content.Context
import com.braviria.internal.AfidProvider
import com.braviria.internal.AppSetIdProvider
import com.braviria.internal.DefaultCore
import com.braviria.internal.GaidProvider
import com.braviria.internal.IdType
import com.braviria.internal.LogCategory
import com.braviria.internal.OpenUdidIdProvider
import com.braviria.internal.identifier.IdProviderRegistry
import com.braviria.internal.modules.AptModule
import com.braviria.internal.modules.Core

/**
 * The SDK's state: started once by the mediation layer, read by the ad screen and the modules.
 */
class Braviria private constructor() {
    @Volatile
    var isInitialized: Boolean = false
        internal set

    internal var appKey: String? = null
    internal var ageRestrictedUser: Boolean? = null
    internal var consent: Boolean? = null
    internal var doNotSell: Boolean? = null
    internal var consentString: String? = null

    internal var idProviderRegistry: IdProviderRegistry? = null
        private set
    private var core: Core? = null
    private var impressionListeningActivator: (() -> Unit)? = null
    private val modules = ArrayList<AptModule>()

    @Synchronized
    internal fun initialize(context: Context, appKey: String) {
        val appContext = context.applicationContext
        // A repeat call with the same application context does nothing. A different context builds
        // a new registry and core and initializes every module in the list again.
        if (isInitialized && core?.context === appContext) return
        this.appKey = appKey
        // The LinkedHashMap keeps the providers in the order GAID, AFID, ASID, OPEN_UDID.
        val registry = IdProviderRegistry(
            linkedMapOf(
                IdType.GAID to GaidProvider(appContext),
                IdType.AFID to AfidProvider(appContext),
                IdType.ASID to AppSetIdProvider(appContext),
                IdType.OPEN_UDID to OpenUdidIdProvider(appContext),
            )
        )
        val core = DefaultCore(appContext, registry)
        idProviderRegistry = registry
        this.core = core
        // This is set before the modules and the activator run, so any code they call already sees
        // the SDK as started.
        isInitialized = true
        LogCategory.CORE.info { "Braviria $VERSION initialized" }
        // initModule catches each module's Exception, so one failing module does not stop the
        // others or the activator.
        modules.forEach { initModule(it, core) }
        impressionListeningActivator?.invoke()
    }

    /**
     * A module handed in before the start is initialized with the SDK, one handed in later at once.
     */
    @Synchronized
    fun addModule(module: AptModule) {
        // The module stays in the list either way, so a later initialize with a new context
        // initializes it again.
        modules += module
        core?.let { initModule(module, it) }
    }

    @Synchronized
    internal fun setImpressionListeningActivator(onActivate: () -> Unit) {
        impressionListeningActivator = onActivate
        // This replaces any earlier activator, so only the latest one runs on a later initialize.
        if (isInitialized) onActivate()
    }

    internal fun enableDebug(isDebuggable: Boolean) {
        LogCategory.debugEnabled = isDebuggable
    }

    private fun initModule(module: AptModule, core: Core) {
        try {
            module.init(core)
            LogCategory.MODULE.info { "${module.name} ${module.versionName} (${module.versionCode}) initialized" }
        } catch (e: Exception) {
            LogCategory.MODULE.error(e) { "Couldn't init module ${module.name}" }
        }
    }

    companion object {
        const val VERSION = "1.0.0"

        /**
         * Created when the companion loads, so getInstance always returns this same object.
         */
        private val instance = Braviria()

        @JvmStatic
        fun getInstance(): Braviria = instance
    }
}
