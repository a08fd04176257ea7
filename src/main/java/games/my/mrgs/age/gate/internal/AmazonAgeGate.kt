package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeResponse

/**
 * Asks the Amazon Appstore's content provider for the user's age data.
 */
class AmazonAgeGate : BaseAgeGate() {

    override val name: String = "MRGSAmazonAgeGate"
    override val domain: String = "com.amazon"
    override val platformSandbox: MRGSPlatform = MRGSPlatform.AMAZON

    override suspend fun requestAgeRange(context: Context): MRGSAgeRangeResponse = queryAmazonAgeRange(context)
}
