/*
 * Acts as the age gate for platforms without age range support. Setup does nothing, the config
 * comes from AgeGateProvider, and each request fails with NOT_SUPPORTED_PLATFORM.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.BiConsumer

class UnsupportedAgeGate : MRGSAgeGate() {

    override fun setUp(context: Context, projectId: String, projectSecret: String) {
        // Do nothing.
    }

    override val config: MRGSAgeGateConfig
        get() = AgeGateProvider.config

    override fun requestAgeRange(context: Context, callback: BiConsumer<MRGSAgeRangeResponse, MRGSError>) {
        // The callback always gets a null response with the error, and never gets data.
        ThreadUtils.runOnUiThread {
            callback.accept(
                null,
                MRGSError(
                    MRGSAgeGateErrors.NOT_SUPPORTED_PLATFORM.code,
                    "This platform does not support age range checking"
                )
            )
        }
    }
}
