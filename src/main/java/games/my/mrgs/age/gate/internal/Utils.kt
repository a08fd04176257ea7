/*
 * Reads an age-range answer from a content provider into an AgeRangeResponse, then turns such
 * results into events, a JSON status string and a sandbox name. queryAgeRangeOrException builds
 * the URI with the caller's block and runs the query through queryAsync. It raises
 * AgeRangeApiException for an error status; otherwise it copies the first row's columns into the
 * response, and the platform decides which ids are kept. queryAsync and callAsync share one
 * single-thread scope, so their provider calls run one at a time, and both pass cancellation of
 * the waiting coroutine on to the running work.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.util.Base64
import android.util.Log
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.internal.MRGSDefine
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * A single worker thread plus SupervisorJob means a failed or cancelled query job does not cancel
 * the scope, so later queries still run on it.
 */
private val queryScope = CoroutineScope(
    Executors.newSingleThreadExecutor().asCoroutineDispatcher() + SupervisorJob()
)

internal suspend fun queryAgeRangeOrException(
    context: Context,
    platform: MRGSPlatform?,
    block: (Uri.Builder) -> Unit,
): AgeRangeResponse {
    val uri = Uri.Builder().apply(block).build()
    val resolver: ContentResolver = context.contentResolver
    // A null cursor becomes IllegalArgumentException, so callers get either a response or an
    // exception.
    val cursor = resolver.queryAsync(uri)
        ?: throw IllegalArgumentException("Couldn't request age range, cause: cursor is null")
    // use closes the cursor both when the error is thrown and on the normal return.
    return cursor.use {
        it.moveToFirst()
        val status = it.getString(it.getColumnIndex(COLUMN_RESPONSE_STATUS))
        // The success check ignores case, but the lookup below matches msg exactly. Any error text
        // not found there is reported with the INTERNAL_ERROR code, and the raw status string
        // becomes the exception's message.
        if (!status.equals(ResponseStatus.NO_ERROR.msg, true)) {
            val code = ResponseStatus.entries.find { s -> s.msg == status }
                ?.code ?: ResponseStatus.INTERNAL_ERROR.code
            throw AgeRangeApiException(code, status)
        }

        AgeRangeResponse {
            val userStatusIndex = it.getColumnIndex(COLUMN_USER_STATUS)
            val userStatus = if (it.isNull(userStatusIndex)) null else it.getString(userStatusIndex)
            // Known strings map to legal statuses. CONSENT_NOT_GRANTED is folded into approval
            // pending, and any other value, null included, becomes EMPTY.
            val userLegalStatus = when (userStatus) {
                "VERIFIED" -> MRGSAgeRangeLegalStatus.VERIFIED
                "SUPERVISED" -> MRGSAgeRangeLegalStatus.SUPERVISED
                "SUPERVISED_APPROVAL_PENDING" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                "SUPERVISED_APPROVAL_DENIED" -> if (platform == MRGSPlatform.ANDROID || platform == MRGSPlatform.SAMSUNG) {
                    // Denied is kept only on ANDROID and SAMSUNG; other platforms, or a null
                    // platform, see it as approval pending.
                    MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                } else MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                "UNKNOWN" -> MRGSAgeRangeLegalStatus.UNKNOWN
                "CONSENT_NOT_GRANTED" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                else -> MRGSAgeRangeLegalStatus.EMPTY
            }
            setUserLegalStatus(userLegalStatus)
            // The user id is read only for AMAZON and the install id only for ANDROID and SAMSUNG;
            // for other platforms the matching setter is not called at all.
            if (platform == MRGSPlatform.AMAZON) setUserId(
                if (it.isNull(
                        it.getColumnIndex(
                            COLUMN_USER_ID
                        )
                    )
                ) null else it.getString(it.getColumnIndex(COLUMN_USER_ID))
            )
            if (platform == MRGSPlatform.ANDROID || platform == MRGSPlatform.SAMSUNG) setInstallId(
                if (it.isNull(
                        it.getColumnIndex(
                            COLUMN_INSTALL_ID
                        )
                    )
                ) null else it.getString(it.getColumnIndex(COLUMN_INSTALL_ID))
            )
            // Each nullable column is checked with isNull first, so a SQL null is stored as a
            // Kotlin null instead of a number read by getInt.
            setAgeLower(
                if (it.isNull(it.getColumnIndex(COLUMN_AGE_LOWER))) null else it.getInt(
                    it.getColumnIndex(
                        COLUMN_AGE_LOWER
                    )
                )
            )
            setAgeUpper(
                if (it.isNull(it.getColumnIndex(COLUMN_AGE_UPPER))) null else it.getInt(
                    it.getColumnIndex(
                        COLUMN_AGE_UPPER
                    )
                )
            )
            val dateString =
                if (it.isNull(it.getColumnIndex(COLUMN_MOST_RECENT_APPROVAL_DATE))) null else it.getString(
                    it.getColumnIndex(COLUMN_MOST_RECENT_APPROVAL_DATE)
                )
            // A parse failure is logged and stored as null, so a bad date never fails the whole
            // response; a null column skips parsing entirely.
            val mostRecentApprovalDate = try {
                dateString?.let { t ->
                    if (t.endsWith("Z", true)) {
                        // 2025-05-14T16:29:51.123Z
                        val utcSdf =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                                // The quoted 'Z' pattern reads no offset, so UTC is set on the
                                // formatter to place the time correctly.
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                        utcSdf.parse(t)?.time
                    } else {
                        // 2025-05-14T16:29:51.123+00:00
                        val t2 = t.substring(0, t.length - 3) + t.substring(t.length - 2)
                        // The Z pattern expects an offset without a colon, so the line above drops
                        // it: a trailing +05:30 becomes +0530, which this formatter parses.
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                        sdf.parse(t2)?.time
                    }
                }
            } catch (e: ParseException) {
                MRGSLog.error("MRGSAgeGate couldn't parse 'mostRecentApprovalDate', cause: ", e)
                null
            }
            setMostRecentApprovalDate(mostRecentApprovalDate)
        }
    }
}

internal suspend fun ContentResolver.queryAsync(
    uri: Uri,
    projection: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null
): Cursor? {
    // The signal goes to the provider, so cancelling the awaiting coroutine can stop the query
    // itself and not only the wait.
    val cancellationSignal = CancellationSignal()
    val job = queryScope.async {
        try {
            val cursor = query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)
            // If the job was cancelled while query ran, nobody will receive the cursor, so it is
            // closed here.
            if (!isActive && cursor != null) cursor.close()
            cursor
        } catch (e: OperationCanceledException) {
            // Provider-side cancellation is rethrown as coroutine cancellation, so callers handle
            // one exception type.
            throw CancellationException("Query was cancelled by provider", e)
        }
    }
    try {
        return job.await()
    } catch (e: CancellationException) {
        // When the caller is cancelled, await throws here. Signalling first lets the provider
        // abort; then the job is cancelled and the exception rethrown.
        cancellationSignal.cancel()
        job.cancel(e)
        throw e
    }
}

internal suspend fun ContentResolver.callAsync(
    uri: Uri,
    method: String,
    arg: String? = null,
    extras: Bundle? = null,
): Bundle? {
    // Same off-thread pattern as queryAsync, but call takes no cancellation signal, so cancelling
    // only cancels the job and ends the wait.
    val job = queryScope.async {
        try {
            call(uri, method, arg, extras)
        } catch (e: OperationCanceledException) {
            throw CancellationException("Call was cancelled by provider", e)
        }
    }
    try {
        return job.await()
    } catch (e: CancellationException) {
        job.cancel(e)
        throw e
    }
}

/**
 * One event per status, with EMPTY reported as NotApplicable; the exhaustive when stops compiling
 * if a status is added without a branch.
 */
internal fun MRGSAgeRangeLegalStatus.toEvent(): Event =
    when (this) {
        MRGSAgeRangeLegalStatus.VERIFIED -> Event.Verified()
        MRGSAgeRangeLegalStatus.SUPERVISED -> Event.Supervised()
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING -> Event.SupervisedApprovalPending()
        MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED -> Event.SupervisedApprovalDenied()
        MRGSAgeRangeLegalStatus.UNKNOWN -> Event.Unknown()
        MRGSAgeRangeLegalStatus.EMPTY -> Event.NotApplicable()
    }

internal val MRGSAgeRangeResponse.ageLegalStatus: String?
    get() = try {
        // The three supervised statuses collapse to one label; UNKNOWN and EMPTY return null at
        // once, before any JSON is built.
        val status = when (userLegalStatus) {
            MRGSAgeRangeLegalStatus.VERIFIED -> "verified"
            MRGSAgeRangeLegalStatus.SUPERVISED,
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING,
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED -> "supervised"
            MRGSAgeRangeLegalStatus.UNKNOWN,
            MRGSAgeRangeLegalStatus.EMPTY -> null
        } ?: return null
        // Missing bounds become -1, so a lower bound of 13 with no upper bound gives 13;-1.
        val data = "${ageLower ?: -1};${ageUpper ?: -1}"
        // The string from MRGSDefine is passed as key bytes with the data bytes to MRGS.encode,
        // and the result is stored as Base64 text without line breaks.
        val keyOrig = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT)
        val dataEnc = Base64.encodeToString(
            MRGS.encode(data.toByteArray(), keyOrig.toByteArray()),
            Base64.NO_WRAP
        )
        JSONObject().apply {
            put("status", status)
            put("data", dataEnc)
            // Each id is added only when it is non-null and non-empty; otherwise the key is left
            // out of the JSON.
            userId?.takeIf { it.isNotEmpty() }?.let { put("userId", it) }
            installId?.takeIf { it.isNotEmpty() }?.let { put("installId", it) }
        }.toString()
    } catch (e: Exception) {
        // Any exception while building is logged, and the property yields null instead of
        // throwing.
        Log.e("MRGService", "Couldn't create legal status, cause: ", e)
        null
    }

/**
 * Platforms other than these three, and null, give an empty string.
 */
internal fun toSandboxName(platform: MRGSPlatform?): String =
    when(platform) {
        MRGSPlatform.AMAZON -> "amazon"
        MRGSPlatform.ANDROID -> "google"
        MRGSPlatform.SAMSUNG -> "samsung"
        else -> ""
    }

/**
 * Column names read from the provider's cursor; each must match the provider's column name
 * exactly, or getColumnIndex will not find it.
 */
private const val COLUMN_RESPONSE_STATUS = "responseStatus"
private const val COLUMN_USER_STATUS = "userStatus"
private const val COLUMN_USER_ID = "userId"
private const val COLUMN_INSTALL_ID = "installId"
private const val COLUMN_AGE_LOWER = "ageLower"
private const val COLUMN_AGE_UPPER = "ageUpper"
private const val COLUMN_MOST_RECENT_APPROVAL_DATE = "mostRecentApprovalDate"
