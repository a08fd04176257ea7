/*
 * The success counterpart of ConsentInfoFailureListener: when the consent info update succeeds, it
 * resumes the waiting continuation with null, but only while that continuation is still active.
 */
package games.my.mrgs.ump.internal;

import com.google.android.ump.ConsentInformation;

import kotlinx.coroutines.CancellableContinuation;

public final class ConsentInfoSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {

    public final CancellableContinuation continuation;

    public ConsentInfoSuccessListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        if (continuation.isActive()) {
            // Null is the result value, so the resumed coroutine gets no FormError.
            continuation.resumeWith(null);
        }
    }
}
