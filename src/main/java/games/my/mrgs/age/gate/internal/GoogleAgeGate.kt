/*
 * Turns Google Play's Age Signals task into a suspending call and maps its result onto an
 * AgeRangeResponse. The request is sent with default options. On success, the verification status
 * is translated to MRGSAgeRangeLegalStatus, and the bounds, install id and approval date are
 * copied over. A failure resumes the coroutine with an exception instead of returning a value.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.AgeSignalsVerificationStatus
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Asks Google Play's Age Signals for the user's age range; Play's error codes are the
 * MRGSAgeRangeResponseErrors codes.
 */
class GoogleAgeGate : BaseAgeGate() {

    override val name: String = "MRGSGoogleAgeGate"
    override val domain: String = "com.google.android.play.agesignals"
    override val platformSandbox: MRGSPlatform = MRGSPlatform.ANDROID

    override suspend fun requestAgeRange(context: Context): MRGSAgeRangeResponse {
        // Runnable::run as the listener's executor runs the callback directly on whichever thread
        // completes the task.
        val result = suspendCancellableCoroutine<AgeSignalsResult> { continuation ->
            AgeSignalsManagerFactory.create(context)
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnCompleteListener(Runnable::run) { task ->
                    val error = task.exception
                    // A task that failed without an exception still fails the coroutine, with an
                    // IllegalStateException.
                    when {
                        task.isSuccessful -> continuation.resume(task.result)
                        // Play's own error code is kept in AgeRangeApiException, so it can be
                        // matched against MRGSAgeRangeResponseErrors.
                        error is AgeSignalsException ->
                            continuation.resumeWithException(AgeRangeApiException(error.errorCode, error.message))
                        else -> continuation.resumeWithException(error ?: IllegalStateException("Age signals task failed"))
                    }
                }
        }
        return AgeRangeResponse {
            // A null or unrecognised status falls to else and becomes EMPTY.
            userLegalStatus = when (result.userStatus()) {
                AgeSignalsVerificationStatus.VERIFIED -> MRGSAgeRangeLegalStatus.VERIFIED
                AgeSignalsVerificationStatus.SUPERVISED -> MRGSAgeRangeLegalStatus.SUPERVISED
                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                AgeSignalsVerificationStatus.UNKNOWN -> MRGSAgeRangeLegalStatus.UNKNOWN
                else -> MRGSAgeRangeLegalStatus.EMPTY
            }
            ageLower = result.ageLower()
            ageUpper = result.ageUpper()
            // Only the install id is copied here. userId is not set, so it keeps its null default.
            installId = result.installId()
            // Converts the Date to epoch milliseconds, and keeps null when Play reports no
            // approval date.
            mostRecentApprovalDate = result.mostRecentApprovalDate()?.time
        }
    }
}
