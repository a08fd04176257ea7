/*
 * Exposes static entry points through which a Unity host drives XMediatorAds, turning DTOs into
 * core types and results back into DTOs. Setters post their work to the main-thread executor and
 * return without waiting. Getters block the caller until their block has run on
 * Dispatchers.Main.immediate. The init result is handed to Unity on the background executor, and
 * the engine version is logged only after that callback returns.
 */
package com.weldedor.android.xmediator.unityproxy

import android.app.Activity
import android.content.Context
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InAppPurchaseSummaryDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.XMediatorAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Date
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic

object XMediatorAdsProxy {

    private var mainThreadExecutor: Executor = MainThreadExecutor
    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    /**
     * With the immediate dispatcher, a getter called on the main thread runs in place instead of
     * being dispatched. A getter called from another thread blocks until the main thread runs it.
     */
    private val mainContext: CoroutineContext = Dispatchers.Main.immediate

    /**
     * The unityVersion value is not passed to the core SDK; it is used only for the log line
     * written after initialization completes.
     */
    @JvmStatic
    fun startWith(
        activity: Activity,
        unityVersion: String,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback,
    ) = runOnUiThread {
        XMediatorAds.startWith(
            activity,
            appKey,
            initSettingsDto.toInitSettings(),
            initCallback(initCallback, unityVersion)
        )
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) = runOnUiThread {
        XMediatorAds.setUserProperties(userProperties.toUserProperties())
    }

    @JvmStatic
    fun getUserProperties(): UserPropertiesDto = runBlockingMainThread {
        UserPropertiesDto.from(XMediatorAds.UserProperties.get())
    }

    @JvmStatic
    fun setUserId(userId: String?) = runOnUiThread {
        XMediatorAds.UserProperties.setUserId(userId)
    }

    @JvmStatic
    fun setInstallDate(installDateMillis: Long?) = runOnUiThread {
        // A null value is forwarded as a null Date; otherwise the epoch milliseconds are wrapped
        // in a Date.
        XMediatorAds.UserProperties.setInstallDate(installDateMillis?.let { Date(it) })
    }

    @JvmStatic
    fun setPurchaseSummary(purchaseSummary: InAppPurchaseSummaryDto?) = runOnUiThread {
        XMediatorAds.UserProperties.setPurchaseSummary(purchaseSummary?.toInAppPurchaseSummary())
    }

    @JvmStatic
    fun setCustomPropertyInt(key: String, value: Int) = runOnUiThread {
        XMediatorAds.UserProperties.setCustomProperty(key, value)
    }

    @JvmStatic
    fun setCustomPropertyLong(key: String, value: Long) = runOnUiThread {
        XMediatorAds.UserProperties.setCustomProperty(key, value)
    }

    @JvmStatic
    fun setCustomPropertyDouble(key: String, value: Double) = runOnUiThread {
        XMediatorAds.UserProperties.setCustomProperty(key, value)
    }

    @JvmStatic
    fun setCustomPropertyString(key: String, value: String) = runOnUiThread {
        XMediatorAds.UserProperties.setCustomProperty(key, value)
    }

    @JvmStatic
    fun setCustomPropertyBoolean(key: String, value: Boolean) = runOnUiThread {
        XMediatorAds.UserProperties.setCustomProperty(key, value)
    }

    @JvmStatic
    fun setCustomPropertyStringSet(key: String, value: Array<String>) = runOnUiThread {
        // Converting the array to a Set collapses duplicates, so ["a", "a", "b"] is stored as
        // {"a", "b"}.
        XMediatorAds.UserProperties.setCustomProperty(key, value.toSet())
    }

    @JvmStatic
    fun removeCustomProperty(key: String) = runOnUiThread {
        XMediatorAds.UserProperties.removeCustomProperty(key)
    }

    @JvmStatic
    fun clearCustomProperties() = runOnUiThread {
        XMediatorAds.UserProperties.clearCustomProperties()
    }

    @JvmStatic
    fun clearUserProperties() = runOnUiThread {
        XMediatorAds.UserProperties.clear()
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) = runOnUiThread {
        XMediatorAds.setConsentInformation(consentInformation.toConsentInformation())
    }

    @JvmStatic
    fun getConsentInformation(): ConsentInformationDto = runBlockingMainThread {
        ConsentInformationDto.from(XMediatorAds.getConsentInformation())
    }

    @JvmStatic
    fun openDebuggerSuite(context: Context) = runOnUiThread {
        XMediatorAds.openDebuggingSuite(context)
    }

    @JvmStatic
    fun isInitialized(): Boolean = XMediatorAds.isInitialized()

    /**
     * Adapts the Unity callback to the function type XMediatorAds expects. The InitResult is
     * converted to a DTO inside the background task, so neither the conversion nor the Unity
     * callback runs on the thread that reported completion.
     */
    private fun initCallback(
        initCallback: UnityInitCallback,
        unityVersion: String,
    ): (InitResult) -> Unit = { initResult ->
        runOnBackgroundThread {
            initCallback.onInitCompleted(initResult.toInitResultDto())
            logUnityVersion(unityVersion)
        }
    }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * runBlocking returns the block's value to the caller and rethrows any exception the block
     * raises.
     */
    private fun <T> runBlockingMainThread(block: () -> T): T {
        return runBlocking(mainContext) {
            block()
        }
    }

    private fun logUnityVersion(unityVersion: String){
        XMediatorLogger.info(Category("INIT")) {
            "Game engine name: Unity | Game engine version: $unityVersion"
        }
    }
}
