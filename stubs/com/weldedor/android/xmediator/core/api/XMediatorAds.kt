// A stand-in for the ad-mediation SDK's second API line (one ad per placement), which is not served
// here. It shares its state with the first line (com.drabenex.xmediator.core.api.XMediatorStandIn).
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.XMediatorStandIn
import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InAppPurchaseSummary
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.PurchaseEvent
import com.drabenex.xmediator.core.api.XMediatorSdk
import java.util.Date
import com.drabenex.xmediator.core.api.entities.UserProperties as UserPropertiesEntity

object XMediatorAds {
    fun startWith(activity: Activity, appKey: String, initSettings: InitSettings, initCallback: (InitResult) -> Unit) =
        XMediatorStandIn.initialize(activity, appKey, initSettings, initCallback) {}

    fun isInitialized() = XMediatorStandIn.initialized

    fun setUserProperties(userProperties: UserPropertiesEntity) = XMediatorSdk.setUserProperties(userProperties)

    fun setConsentInformation(consentInformation: ConsentInformation) =
        XMediatorSdk.setConsentInformation(consentInformation)

    fun getConsentInformation() = XMediatorStandIn.consentInformation

    fun openDebuggingSuite(context: Context) = XMediatorSdk.openDebuggingSuite(context)

    fun getCMPProvider() = CMPProvider

    fun getEventTracker() = EventTracker

    fun getBanner() = BannerAds

    fun getInterstitial() = InterstitialAds

    fun getRewarded() = RewardedAds

    fun getAppOpen() = AppOpenAds

    object UserProperties {
        fun get() = XMediatorStandIn.userProperties

        private fun edit(change: (UserPropertiesEntity) -> UserPropertiesEntity) {
            XMediatorStandIn.userProperties = change(XMediatorStandIn.userProperties)
        }

        private fun editCustom(change: (MutableMap<String, Any>) -> Unit) = edit {
            it.copy(customProperties = CustomProperties(it.customProperties.all.toMutableMap().also(change)))
        }

        fun setUserId(userId: String?) = edit { it.copy(userId = userId) }
        fun setInstallDate(installDate: Date?) = edit { it.copy(installDate = installDate) }
        fun setPurchaseSummary(purchaseSummary: InAppPurchaseSummary?) = edit { it.copy(purchaseSummary = purchaseSummary) }
        fun setCustomProperty(key: String, value: Int) = editCustom { it[key] = value }
        fun setCustomProperty(key: String, value: Long) = editCustom { it[key] = value }
        fun setCustomProperty(key: String, value: Double) = editCustom { it[key] = value }
        fun setCustomProperty(key: String, value: String) = editCustom { it[key] = value }
        fun setCustomProperty(key: String, value: Boolean) = editCustom { it[key] = value }
        fun setCustomProperty(key: String, value: Set<String>) = editCustom { it[key] = value }
        fun removeCustomProperty(key: String) = editCustom { it.remove(key) }
        fun clearCustomProperties() = editCustom { it.clear() }
        fun clear() = edit { UserPropertiesEntity() }
    }
}

class CMPError(val reason: String)

/** The consent form: there is one once the SDK has started; this stand-in shows none. */
object CMPProvider {
    fun isPrivacyFormAvailable(context: Context) = XMediatorStandIn.initialized

    fun showPrivacyForm(activity: Activity, onComplete: (CMPError?) -> Unit) = XMediatorStandIn.post {
        onComplete(if (XMediatorStandIn.initialized) null else CMPError("The privacy form is not available"))
    }

    fun reset(activity: Activity) {
        XMediatorStandIn.consentInformation = ConsentInformation()
    }
}

object EventTracker {
    fun track(event: PurchaseEvent) = XMediatorStandIn.trackedEvents.add(event)
    fun track(event: AdOpportunityEvent) = XMediatorStandIn.trackedEvents.add(event)
    fun track(event: AppEvent) = XMediatorStandIn.trackedEvents.add(event)
}
