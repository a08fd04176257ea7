/*
 * Forwards Unity calls into XMediatorSdk, posting each SDK call to mainThreadExecutor and
 * converting the DTO arguments inside the posted block. initialize wraps the two Unity callback
 * interfaces as Kotlin function types. When the SDK invokes them, each result is re-posted to
 * backgroundThreadExecutor, converted to a DTO there and handed to Unity. Calls go in through one
 * executor and results come back through the other. Both executors are object-level fields shared
 * by every method.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import android.content.Context

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toMediationResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.util.concurrent.Executor

import kotlin.jvm.JvmStatic

object XMediatorSdkProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun initialize(
        activity: Activity,
        unityVersion: String,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback,
        mediationCallback: UnityMediationCallback
    ) {
        // The settings conversion happens inside the posted block, so it runs on the main executor
        // rather than on the caller's thread, right before the SDK call.
        runOnUiThread {
            val initSettings = initSettingsDto.toInitSettings()
            XMediatorSdk.initialize(
                activity = activity,
                appKey = appKey,
                initSettings = initSettings,
                initCallback = initCallback(initCallback, unityVersion),
                mediationCallback = mediationCallback(mediationCallback)
            )
        }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread {
            XMediatorSdk.setUserProperties(userProperties.toUserProperties())
        }
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        runOnUiThread {
            XMediatorSdk.setConsentInformation(consentInformation.toConsentInformation())
        }
    }

    @JvmStatic
    fun openDebuggerSuite(context: Context) {
        runOnUiThread {
            XMediatorSdk.openDebuggingSuite(context)
        }
    }

    /**
     * A new function is built on each initialize call, capturing this initCallback and
     * unityVersion; the SDK thread that fires it only posts work and returns.
     */
    private fun initCallback(
        initCallback: UnityInitCallback,
        unityVersion: String
    ): (InitResult) -> Unit =
        { initResult ->
            runOnBackgroundThread {
                // Unity receives the init result before the version line is logged, so the log
                // entry appears after Unity has been notified.
                initCallback.onInitCompleted(initResult.toInitResultDto())
                logUnityVersion(unityVersion)
            }
        }

    /**
     * Same hand-off as initCallback, but without the version log; the mediation result goes
     * through its own DTO conversion.
     */
    private fun mediationCallback(
        mediationCallback: UnityMediationCallback
    ): (MediationResult) -> Unit =
        { mediationResult ->
            runOnBackgroundThread {
                mediationCallback.onMediationInitCompleted(mediationResult.toMediationResultDto())
            }
        }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * Logged under the INIT category. The version string is inserted as given, including an empty
     * one.
     */
    private fun logUnityVersion(unityVersion: String) {
        XMediatorLogger.info(Category("INIT")) { "Game engine name: Unity | Game engine version: $unityVersion" }
    }
}
