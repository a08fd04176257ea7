package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSPlatform

internal suspend fun queryAmazonAgeRange(context: Context): AgeRangeResponse {
    return queryAgeRageOrException(context, MRGSPlatform.AMAZON) { to ->
        // Content provider URI of the Amazon user age data
        to.scheme("content")
        to.authority("amzn_test_appstore")
        to.path("getUserAgeData")
    }
}
