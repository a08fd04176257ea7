package games.my.mrgs.age.gate

import android.content.Context
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.internal.AgeGateProvider
import games.my.mrgs.internal.settings.MRGSSettings
import games.my.mrgs.utils.optional.BiConsumer

/**
 * Asks the store the game runs on for the user's age range. Call setUp first; the callback of
 * requestAgeRange runs on the main thread with either a response or an error.
 */
abstract class MRGSAgeGate {

    abstract val config: MRGSAgeGateConfig

    abstract fun setUp(context: Context, projectId: String, projectSecret: String)

    abstract fun requestAgeRange(context: Context, callback: BiConsumer<MRGSAgeRangeResponse, MRGSError>)

    companion object {
        /**
         * The age gate of the platform in MRGServiceParams (Google before the SDK has started).
         */
        @JvmStatic
        fun getInstance(): MRGSAgeGate =
            AgeGateProvider.of(MRGSSettings.getDefault().options?.platform ?: MRGSPlatform.ANDROID)
    }
}
