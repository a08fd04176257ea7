package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSPlatform

internal suspend fun queryAmazonAgeRange(context: Context): AgeRangeResponse {
    return queryAgeRangeOrException(context, MRGSPlatform.AMAZON) { builder ->
        // Content provider URI of the Amazon user age data
        builder.scheme("content")
        builder.authority("amzn_test_appstore")
        builder.path("getUserAgeData")
    }
}
