/*
 * Persists one age range response as a JSON string under a single key, and each write replaces the
 * earlier one. read rebuilds it as an AgeRangeResponse using the same field names. clear deletes
 * it, so read returns null again.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import org.json.JSONObject

/**
 * The last age range the store gave, kept in the preferences "mrgs_age_gate".
 */
internal class LastResponseStorage {

    fun write(context: Context, response: MRGSAgeRangeResponse) {
        // putOpt omits null fields. read checks has() for each key, so a missing key comes back as
        // null rather than as a default value.
        val json = JSONObject()
            .put("userLegalStatus", response.userLegalStatus.name)
            .putOpt("ageLower", response.ageLower)
            .putOpt("ageUpper", response.ageUpper)
            .putOpt("userId", response.userId)
            .putOpt("installId", response.installId)
            .putOpt("mostRecentApprovalDate", response.mostRecentApprovalDate)
        prefs(context).edit().putString(KEY_LAST_RESPONSE, json.toString()).apply()
    }

    fun read(context: Context): MRGSAgeRangeResponse? {
        // Returns null when nothing has been written or after clear.
        val json = prefs(context).getString(KEY_LAST_RESPONSE, null)?.let { JSONObject(it) } ?: return null
        return AgeRangeResponse {
            // The status is stored by enum name and read back with valueOf. A stored name that no
            // longer matches a constant makes read throw IllegalArgumentException.
            userLegalStatus = MRGSAgeRangeLegalStatus.valueOf(json.getString("userLegalStatus"))
            ageLower = if (json.has("ageLower")) json.getInt("ageLower") else null
            ageUpper = if (json.has("ageUpper")) json.getInt("ageUpper") else null
            userId = if (json.has("userId")) json.getString("userId") else null
            installId = if (json.has("installId")) json.getString("installId") else null
            mostRecentApprovalDate = if (json.has("mostRecentApprovalDate")) json.getLong("mostRecentApprovalDate") else null
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_LAST_RESPONSE).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private companion object {
        const val PREFERENCES = "mrgs_age_gate"
        const val KEY_LAST_RESPONSE = "lastResponse"
    }
}
