/*
 * Turns the UMP consent-info failure callback into the result of a suspended coroutine: on
 * failure, the FormError is passed to the waiting continuation through resumeWith.
 */
package games.my.mrgs.ump.internal;

import androidx.annotation.NonNull;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import kotlinx.coroutines.CancellableContinuation;

public final class ConsentInfoFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {

    public final CancellableContinuation continuation;

    public ConsentInfoFailureListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentInfoUpdateFailure(@NonNull FormError consentError) {
        // Skips the call when the continuation was cancelled or already resumed, since resuming a
        // completed continuation is an error.
        if (continuation.isActive()) {
            continuation.resumeWith(consentError);
        }
    }
}
