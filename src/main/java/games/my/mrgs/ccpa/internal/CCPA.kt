/*
 * Keeps the user's CCPA data-sharing preference in MRGSCCPAState and pushes it to external SDKs
 * through PrivacyMediator. The context-only constructor and reset() both resync the mediator. A
 * disabled flag stored in state ensures sharing is re-allowed only if it was earlier prevented.
 */
package games.my.mrgs.ccpa.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.GDPR

class CCPA : MRGSCCPA {
    private val appContext: Context
    private val state: MRGSCCPAState
    private val mediator: PrivacyMediator

    constructor(context: Context) {
        // Falls back to the given context when applicationContext is null, so state and mediator
        // keep the application context whenever one exists.
        appContext = context.applicationContext ?: context
        state = MRGSCCPAState(appContext)
        mediator = PrivacyMediator(appContext)
        updateMediator(appContext)
    }

    /**
     * Takes collaborators as given and does not call updateMediator, so no SDK is touched during
     * construction.
     */
    constructor(context: Context, state: MRGSCCPAState, mediator: PrivacyMediator) {
        appContext = context
        this.state = state
        this.mediator = mediator
    }

    private fun updateMediator(context: Context) {
        // A preference of 1 means the user opted out of data sharing
        val ccpaEnabled = getCCPAUserPreference() == 1
        if (ccpaEnabled) {
            Log.d(TAG, "Disabling all external SDKs CCPA settings")
            state.setDisabledExternalSDKs(true)
            mediator.preventShareData(context)
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d(TAG, "Enabling all external SDKs CCPA settings")
            state.setDisabledExternalSDKs(false)
            mediator.allowShareData(context)
        }
    }

    override val isUnderCCPA: Boolean
        get() = (MRGSGDPR.getInstance() as GDPR)
            .getLatestComplianceInfo(appContext)
            ?.isUnderCCPA == true

    override fun getCCPAUserPreference(): Int = state.ccpaPreference

    /**
     * Only stores the value. SDKs see the change only at the next updateMediator, through the
     * context-only constructor or reset().
     */
    override fun setCCPAUserPreference(preference: Int) {
        state.ccpaPreference = preference
    }

    fun reset(context: Context) {
        // Clearing runs first so the resync reads the preference and flag as clear() leaves them.
        state.clear()
        updateMediator(context)
    }

    companion object {
        private const val TAG = "MRGSGDPR"
    }
}
