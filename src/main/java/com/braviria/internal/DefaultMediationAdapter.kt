/*
 * Passes the mediation layer's calls through to the Braviria singleton. The app key is validated
 * before the SDK starts. Each consent setter writes the SDK field directly. Log messages go to the
 * ADAPTER channel.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.Braviria
import com.braviria.internal.mediation.MediationAdapter

internal class DefaultMediationAdapter : MediationAdapter {
    /**
     * Looked up on every access; it is always the same instance.
     */
    private val sdk: Braviria
        get() = Braviria.getInstance()

    override fun initialize(context: Context, appKey: String) {
        AppKeyValidator.validateAppKey(appKey)
        sdk.initialize(context, appKey)
    }

    override fun enableDebug(isDebuggable: Boolean) {
        sdk.enableDebug(isDebuggable)
    }

    override val version: String
        get() = Braviria.VERSION

    override val isInitialized: Boolean
        get() = sdk.isInitialized

    override fun setImpressionListeningActivator(onActivate: () -> Unit) {
        sdk.setImpressionListeningActivator(onActivate)
    }

    override fun setAgeRestrictedUser(value: Boolean) {
        sdk.ageRestrictedUser = value
    }

    override fun setConsent(value: Boolean) {
        sdk.consent = value
    }

    override fun setDoNotSell(value: Boolean) {
        sdk.doNotSell = value
    }

    override fun setConsentString(value: String) {
        sdk.consentString = value
    }

    override fun log(message: String, error: Throwable?) {
        // An error is always printed. A message without an error is an info line, which prints
        // only while debug logging is on.
        if (error != null) {
            LogCategory.ADAPTER.error(error) { message }
        } else {
            LogCategory.ADAPTER.info { message }
        }
    }

    override fun trackRevenue(eventName: String, revenue: Double, params: Map<String, Any>) {
        // Revenue is only written to the log, so it shows only with debug enabled.
        LogCategory.EVENT.info { "$eventName: revenue $revenue, params $params" }
    }
}
