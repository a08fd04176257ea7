package com.braviria.internal.mediation

import android.content.Context
import com.braviria.InternalAPI
import com.braviria.internal.DefaultMediationAdapter
import com.braviria.internal.MessageException
import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws

/**
 * Interface for configuring and managing mediated advertising and analytics settings.
 * This is for internal use only.
 */
@InternalAPI
internal interface MediationAdapter {

    /**
     * Declared for Java callers, who otherwise could not catch MessageException as a checked
     * exception.
     */
    @Throws(MessageException::class)
    fun initialize(context: Context, appKey: String)
    fun enableDebug(isDebuggable: Boolean)
    val version: String
    val isInitialized: Boolean

    fun setImpressionListeningActivator(onActivate: () -> Unit)

    // Privacy Methods

    fun setAgeRestrictedUser(value: Boolean)
    fun setConsent(value: Boolean)
    fun setDoNotSell(value: Boolean)
    fun setConsentString(value: String)

    // Log & Revenue Tracking

    fun log(message: String, error: Throwable?)
    fun trackRevenue(eventName: String, revenue: Double, params: Map<String, Any>)

    companion object {
        // JvmStatic lets Java call this without Companion. Each call returns a new
        // DefaultMediationAdapter.
        @JvmStatic
        fun newAdapter(): MediationAdapter = DefaultMediationAdapter()
    }
}
