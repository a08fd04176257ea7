// A stand-in for the ad-mediation SDK's entry point, which is not served here (see XMediatorStandIn).
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties

object XMediatorSdk {
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) = XMediatorStandIn.initialize(activity, appKey, initSettings, initCallback, mediationCallback)

    fun setUserProperties(userProperties: UserProperties) {
        XMediatorStandIn.userProperties = userProperties
    }

    fun setConsentInformation(consentInformation: ConsentInformation) {
        XMediatorStandIn.consentInformation = consentInformation
    }

    fun openDebuggingSuite(context: Context) {
        XMediatorStandIn.debuggingSuiteOpens++
    }
}
