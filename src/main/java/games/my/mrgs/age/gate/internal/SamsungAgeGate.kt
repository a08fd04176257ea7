/*
 * Reads the user's age signal from the Galaxy Store content provider on the IO dispatcher and
 * turns it into an AgeRangeResponse. requestAgeRange first checks that the store app is installed
 * and declares a high enough provider version. It then calls getAgeSignalResult, turns a nonzero
 * result_code into an ApiException and converts each string field into a typed value. Failures
 * reach the caller as thrown exceptions.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SamsungAgeGate : BaseAgeGate() {

    override val name: String = "MRGSSamsungAgeGate"
    override val domain: String = "com.samsung"
    override val platformSandbox: MRGSPlatform = MRGSPlatform.SAMSUNG

    /**
     * Returns normally only when the store package exists and its metadata declares a provider
     * version of at least 1.0.
     */
    private fun checkProviderAvailable(context: Context) {
        try {
            val packageName = "com.sec.android.app.samsungapps"
            val info = context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA,
            )
            val contentProviderVersion = info.metaData?.getFloat(
                "$packageName.AccountabilityActProvider.version",
                0.0f,
            )
            // A null metaData bundle gives null, and a missing key gives the 0.0f default, so both
            // fail; for example 0.9 throws while 1.0 passes.
            if (contentProviderVersion == null || contentProviderVersion < 1.0f) {
                throw AgeRangeApiException(
                    code = ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code,
                    message = "Samsung Galaxy Store version must be 4.6.03.1 or higher"
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The outdated-version exception thrown inside the try is not a NameNotFoundException,
            // so it passes through this catch unchanged.
            throw AgeRangeApiException(
                code = ResponseStatus.PLAY_STORE_NOT_FOUND.code,
                message = "Samsung Galaxy Store is not found: ${e.message}"
            )
        }
    }

    override suspend fun requestAgeRange(context: Context) = withContext(Dispatchers.IO) {
        checkProviderAvailable(context)
        val resolver = context.contentResolver
        val uri = Uri.parse("content://com.sec.android.app.samsungapps.provider.ASAA/settings")
        // A null bundle becomes an IllegalArgumentException through requireNotNull.
        val response = requireNotNull(resolver.callAsync(uri, "getAgeSignalResult")) {
            "Couldn't request age range, cause: response is null"
        }

        // A missing result_code defaults to 1, so such a bundle counts as failure; only 0 means
        // success.
        val resultCode = response.getInt("result_code", 1)

        if (resultCode != 0) {
            throw ApiException(resultCode, response.getString("result_message", "unknown error"))
        }

        return@withContext AgeRangeResponse {
            installId = response.getString("installID", null)
            // Any unlisted or missing status, including the empty default, maps to EMPTY.
            userLegalStatus = when (response.getString("userStatus", "")) {
                "SUPERVISED" -> MRGSAgeRangeLegalStatus.SUPERVISED
                "VERIFIED" -> MRGSAgeRangeLegalStatus.VERIFIED
                "SUPERVISED_APPROVAL_PENDING" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                "UNKNOWN" -> MRGSAgeRangeLegalStatus.UNKNOWN
                "SUPERVISED_APPROVAL_DENIED" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                else -> MRGSAgeRangeLegalStatus.EMPTY
            }
            // Absent or non-numeric bounds become null instead of throwing; "13" gives 13 and ""
            // gives null.
            ageLower = response.getString("ageLower", "").toIntOrNull()
            ageUpper = response.getString("ageUpper", "").toIntOrNull()
            // The date is read as UTC midnight in epoch milliseconds, so "1970-01-02" gives
            // 86400000. An unparseable value is logged and left null, and the rest of the response
            // is kept.
            mostRecentApprovalDate = response.getString("mostRecentApprovalDate", null)?.let {
                try {
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(it)?.time
                } catch (t: Exception) {
                    MRGSLog.error("MRGSDSamsungAgeGate couldn't parse $it as 'mostRecentApprovalDate', cause: ", t)
                    null
                }
            }
        }
    }
}
