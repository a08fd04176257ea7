/*
 * Implements MRGSUmp on top of Google's User Messaging Platform. setup checks the AdMob
 * application ID in the manifest, caches the ConsentInformation and application context on its
 * first call, and starts setupUmp on a background coroutine scope. The consent update callbacks
 * then, under the mutex, move setupState, dispatch statuses through CoreDispatcher, notify
 * listenerHolder and open the notice form when consent is required. The query methods read the
 * cached ConsentInformation and the TCF strings in the default shared preferences, and return
 * false until setup has cached it. onConsentChanged is shared by the update and form callbacks,
 * and reset clears the per-setup state.
 */
package games.my.mrgs.ump.internal

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpListener
import games.my.mrgs.ump.MRGSUmpSetupParams
import games.my.mrgs.ump.internal.api.UmpApi
import games.my.mrgs.utils.optional.Consumer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UmpConsentImpl : MRGSUmp() {

    private companion object {
        const val TAG = "MRGService"
        const val PREFIX = "[MRGSUmp] "
        const val ERROR_DOMAIN: String = "com.google"
    }

    @Volatile
    var setupParams: MRGSUmpSetupParams? = null

    @Volatile
    lateinit var context: Context

    @Volatile
    private var consentInformation: ConsentInformation? = null

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSUmp")
    )
    /**
     * Held around the body of setupCoroutine and taken again by its success callback, so their
     * state changes never interleave.
     */
    val mutex = Mutex()
    /**
     * reset cancels this job and clears it.
     */
    var job: Job? = null

    val consentApi = MRGService.getInstance()
        .host
        .let(::UmpApi)

    /**
     * Created on first use, so no MetricBuffer exists until a metric is recorded.
     */
    val eventLogger by lazy { MetricBuffer() }

    /**
     * setupUmp moves it from NONE to FINISHED, TIMEOUT or NOT_TCF_COUNTRY. reset() returns it to NONE.
     */
    val setupState: AtomicReference<SetupState> = AtomicReference(SetupState.NONE)

    val initStarted = AtomicBoolean(false)

    /**
     * compareAndSet in onConsentChanged lets the Firebase Analytics call run at most once per
     * instance. reset does not clear it, so the call is not repeated after a later setup.
     */
    private val firebaseConsentApplied = AtomicBoolean(false)

    val listenerHolder = UmpListenerDispatcher()

    override fun hasAcceptedAdvertising(): Boolean {
        Log.d(TAG, "$PREFIX#hasAcceptedAdvertising")

        if (consentInformation == null) {
            Log.w(TAG, "$PREFIX#hasAcceptedAdvertising returned incorrect data cause: UMP wasn't initialized")
        }

        // NOT_REQUIRED counts as accepted without reading preferences. Otherwise the first
        // character of the purpose string (purpose 1) decides, so "0111" gives false and an empty
        // string gives false.
        return if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            true
        } else if (consentInformation != null) {
            val purposeString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("IABTCF_PurposeConsents", "") ?: ""
            purposeString.isNotEmpty() && purposeString[0] == '1'
        } else {
            false
        }
    }

    override fun hasAcceptedAgreement(): Boolean {
        Log.d(TAG, "$PREFIX#hasAcceptedAgreement")

        if (consentInformation == null) {
            Log.w(TAG, "$PREFIX#hasAcceptedAgreement returned incorrect data cause: UMP wasn't initialized")
        }

        // Only OBTAINED counts here, so NOT_REQUIRED gives false, unlike the two advertising
        // checks.
        return consentInformation?.consentStatus == ConsentInformation.ConsentStatus.OBTAINED
    }

    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        Log.d(TAG, "$PREFIX#hasAcceptedPersonalizedAdvertising")

        if (consentInformation == null) {
            Log.w(TAG, "$PREFIX#hasAcceptedPersonalizedAdvertising returned incorrect data cause: UMP wasn't initialized")
        }

        return if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            true
        } else if (consentInformation != null) {
            // All of purposes 1, 3 and 4 must be '1'. For example, "1011" passes and "1101" fails
            // because index 2 is '0'.
            ConsentUtils.hasPurposeConsent(context, 1) &&
                ConsentUtils.hasPurposeConsent(context, 3) &&
                ConsentUtils.hasPurposeConsent(context, 4)
        } else {
            false
        }
    }

    override fun isPrivacyOptionsRequired(): Boolean {
        Log.d(TAG, "$PREFIX#isPrivacyOptionsRequired")

        if (consentInformation == null) {
            Log.w(TAG, "$PREFIX#isPrivacyOptionsRequired returned incorrect data cause: UMP wasn't initialized")
        }

        // With no cached ConsentInformation the comparison is against null, so the result is
        // false.
        return consentInformation?.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    override fun reset() {
        Log.d(TAG, "$PREFIX#reset")

        // Setting NONE makes any pending update callback return without touching state. The cached
        // consentInformation and context are kept, so the next setup reuses them after the SDK's
        // stored consent has been reset.
        job?.cancel()
        job = null
        setupState.set(SetupState.NONE)
        consentInformation?.reset()
        listenerHolder.isReady = false
        listenerHolder.isConsentStatusReceived = false
        listenerHolder.skipReason = null
        setupParams = null
    }

    override fun setOnUmpListener(listener: MRGSUmpListener?) {
        Log.d(TAG, "$PREFIX#setOnUmpListener: $listener")

        listenerHolder.setListener(listener)
    }

    override fun setup(activity: Activity, setupParams: MRGSUmpSetupParams) {
        Log.d(TAG, "$PREFIX#setup")

        try {
            // A missing or blank ID throws IllegalStateException out of setup, because only
            // NameNotFoundException is caught. A placeholder ID only logs a warning.
            val applicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = applicationInfo.metaData
            if (bundle == null || !bundle.containsKey("com.google.android.gms.ads.APPLICATION_ID")) {
                throw IllegalStateException(
                    "Missing AdMob Application ID in AndroidManifest.xml. " +
                        "Add " +
                        "<meta-data android:name=\"com.google.android.gms.ads.APPLICATION_ID\" " +
                        "android:value=\"YOUR_ADMOB_APP_ID\"/> " +
                        "inside the <application> tag."
                )
            }

            val id = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
            if (id.isNullOrBlank()) {
                throw IllegalStateException(
                    "android:name=\"com.google.android.gms.ads.APPLICATION_ID\" in AndroidManifest.xml cannot be empty."
                )
            }

            if (id == "YOUR_ADMOB_APP_ID" || id == "ca-app-pub-xxxxxxxxxxxxxxxx~yyyyyyyyyy") {
                Log.w(
                    TAG,
                    "${PREFIX}android:name=\"com.google.android.gms.ads.APPLICATION_ID\" is still set to example placeholder."
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(
                TAG,
                "${PREFIX}Could not access ApplicationInfo to verify android:name=\"com.google.android.gms.ads.APPLICATION_ID\", cause: $e"
            )
        }

        // This check runs after the manifest check, so a bad manifest is reported before a wrong
        // params type.
        if (setupParams !is UmpSetupParams) {
            throw IllegalArgumentException("Use MRGSUmpSetupParams#newBuilder() to create an instance.")
        }

        // The first setup fixes both the ConsentInformation and the application context. Later
        // calls reuse them, even when a different activity is passed.
        val consentInfo = consentInformation ?: UserMessagingPlatform.getConsentInformation(activity).also {
            context = activity.applicationContext
            consentInformation = it
        }

        // setup returns at once, and results reach the caller only through the listener and
        // CoreDispatcher.
        scope.launch {
            setupUmp(this@UmpConsentImpl, setupParams, consentInfo, activity)
        }
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        Log.d(TAG, "$PREFIX#shouldUserStatusBeCollected")

        if (consentInformation == null) {
            Log.w(TAG, "$PREFIX#shouldUserStatusBeCollected returned incorrect data cause: UMP wasn't initialized")
        }

        // Only REQUIRED gives true, so UNKNOWN or a missing ConsentInformation gives false.
        return consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
    }

    override fun showNotice(activity: Activity, callback: Consumer<MRGSError?>) {
        Log.d(TAG, "$PREFIX#showNotice")
        // The form is loaded and shown from the UI thread, and the callback receives null on
        // success or the form error wrapped with the com.google domain.
        ThreadUtils.runOnUiThread {
            launchNoticeForm(activity, callback)
        }
    }

    override fun showPreferences(activity: Activity, callback: Consumer<MRGSError?>) {
        Log.d(TAG, "$PREFIX#showPreferences")
        ThreadUtils.runOnUiThread {
            launchPreferencesForm(activity, callback)

        }
    }

    /**
     * Takes the mutex, records the params, dispatches PROCESSING and marks the state REQUESTED
     * before asking the SDK for a consent update. Both result handlers launch new coroutines
     * rather than doing their work inline.
     */
    private suspend fun setupCoroutine(
        setupParameters: MRGSUmpSetupParams,
        consentInfo: ConsentInformation,
        activity: Activity,
    ) = coroutineScope {
        mutex.withLock {
            setupParams = setupParameters

            CoreDispatcher.dispatchConsentStatus(ConsentStatus.PROCESSING)

            // The debug settings and the under-age tag already stand in the present params' request.
            val consentRequestParameters = (setupParameters as UmpSetupParams).requestParams

            setupState.set(SetupState.REQUESTED)

            consentInfo.requestConsentInfoUpdate(
                activity,
                consentRequestParameters,
                {
                    Log.d(TAG, "$PREFIX#requestConsentInfoUpdate successful")

                    // The success handler launches a coroutine that takes the mutex again instead
                    // of doing its work directly. The mutex is not reentrant, so this keeps the
                    // callback from blocking on the lock that setupCoroutine may still hold.
                    scope.launch {
                        mutex.withLock {
                            // A reset between the request and its answer leaves NONE here, and the
                            // result is then dropped.
                            if (setupState.get() == SetupState.NONE) {
                                return@launch
                            }

                            // Passing false here dispatches FINISHED for an already resolved
                            // status without recording metrics. That dispatch comes before READY
                            // below.
                            onConsentChanged(false)

                            setupState.set(SetupState.READY)
                            CoreDispatcher.dispatchConsentStatus(ConsentStatus.READY)
                            listenerHolder.onReady()

                            // When consent is still required, the notice opens on its own with no
                            // callback. A successful form then records metrics through
                            // launchNoticeForm.
                            if (shouldUserStatusBeCollected()) {
                                ThreadUtils.runOnUiThread { launchNoticeForm(activity, null) }
                            }
                        }
                    }
                },
                { error ->
                    Log.d(TAG, "$PREFIX#requestConsentInfoUpdate error: $error")

                    // Unlike the success path, this one does not take the mutex. It still moves
                    // the state to READY and dispatches FINISHED, then reports the SDK error code
                    // and message.
                    scope.launch {
                        if (setupState.get() == SetupState.NONE) {
                            return@launch
                        }

                        setupState.set(SetupState.READY)
                        CoreDispatcher.dispatchConsentStatus(ConsentStatus.FINISHED)
                        listenerHolder.onError(MRGSError(ERROR_DOMAIN, error.errorCode, error.message))
                    }
                },
            )
        }
    }

    private fun launchNoticeForm(activity: Activity, callback: Consumer<MRGSError?>?) {
        // Read before the form opens, since completing the form changes the status. Metrics and
        // onConsentChanged(true) therefore follow only when a form was actually needed, not when
        // loadAndShowConsentFormIfRequired completes without showing one.
        val wasRequired = consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            Log.d(TAG, "$PREFIX#showNotice completed $formError")

            if (formError == null && wasRequired) {
                eventLogger.recordMetric(0)
                onConsentChanged(true)
            }

            val error = formError?.let { MRGSError(ERROR_DOMAIN, it.errorCode, it.message) }
            callback?.accept(error)
        }
    }

    private fun launchPreferencesForm(activity: Activity, callback: Consumer<MRGSError?>?) {
        // Every completion without an error records metrics 0 and 9, then runs onConsentChanged
        // with metrics on.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->

            Log.d(TAG, "$PREFIX#showPreferences completed $formError")

            if (formError == null) {
                eventLogger.run {
                    recordMetric(0)
                    recordMetric(9)
                }
                onConsentChanged(true)
            }

            val error = formError?.let { MRGSError(ERROR_DOMAIN, it.errorCode, it.message) }
            callback?.accept(error)
        }
    }

    fun onConsentChanged(recordMetrics: Boolean) {
        // Does nothing while no ConsentInformation is cached.
        consentInformation?.let { consentInfo ->
            Log.d(TAG, "$PREFIX#onConsentChanged: ${consentInfo.consentStatus}")

            when (consentInfo.consentStatus) {
                ConsentInformation.ConsentStatus.OBTAINED,
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                    CoreDispatcher.dispatchConsentStatus(ConsentStatus.FINISHED)

                    if (recordMetrics) {
                        eventLogger.run {
                            recordMetric(1)

                            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                            val purposeAcceptance = listOf(
                                "IABTCF_PurposeConsents",
                                "IABTCF_PurposeLegitimateInterests",
                                "IABTCF_VendorConsents",
                                "IABTCF_VendorLegitimateInterests",
                            ).map { purpose -> preferences.getString(purpose, "") ?: "" }

                            // Each of the four strings is searched for '0' and '1'. "111", "",
                            // "11", "" gives all-accepted, because ones are present and zeros are
                            // not. "110" in any string gives partial, and four empty strings give
                            // declined. Non-empty strings with neither digit also fall to partial.
                            val overallAcceptance = if (purposeAcceptance.isNotEmpty()) {
                                if (purposeAcceptance.any(String::isNotEmpty)) {
                                    val zerosPresent = purposeAcceptance.any { "0" in it }
                                    val onesPresent = purposeAcceptance.any { "1" in it }
                                    when {
                                        onesPresent && !zerosPresent -> AcceptanceLevel.ACCEPTED_ALL
                                        zerosPresent && !onesPresent -> AcceptanceLevel.DECLINED_ALL
                                        else -> AcceptanceLevel.PARTIAL
                                    }
                                } else {
                                    AcceptanceLevel.DECLINED_ALL
                                }
                            } else {
                                AcceptanceLevel.DECLINED_ALL
                            }

                            // metric follows the declaration order of AcceptanceLevel
                            when (overallAcceptance.ordinal) {
                                0 -> recordMetric(2)
                                1 -> recordMetric(3)
                                2 -> recordMetric(4)
                            }

                            // Metrics 6, 7 and 8 mark granted purposes 1, 3 and 4, so each call
                            // can add up to three of them.
                            if (ConsentUtils.hasPurposeConsent(context, 1)) {
                                eventLogger.recordMetric(6)
                            }
                            if (ConsentUtils.hasPurposeConsent(context, 3)) {
                                eventLogger.recordMetric(7)
                            }
                            if (ConsentUtils.hasPurposeConsent(context, 4)) {
                                eventLogger.recordMetric(8)
                            }
                        }
                    }

                    // setupParams is null after reset, which skips this block. The flag is tested
                    // second, so it is only used up when the setting is enabled.
                    if (setupParams?.isFirebaseConsentSettingEnabled() == true &&
                        firebaseConsentApplied.compareAndSet(false, true)
                    ) {
                        try {
                            val className = "com.google.firebase.analytics.FirebaseAnalytics"

                            // Looked up by reflection, so a missing analytics class is only
                            // logged. The flag is already set by then, so the call is not retried.
                            val analyticsClass = Class.forName(className)
                            val getInstance = analyticsClass.getMethod("getInstance", Context::class.java)
                            val firebaseInstance = getInstance.invoke(null, context)

                            analyticsClass
                                .getMethod(
                                    "setAnalyticsCollectionEnabled",
                                    Boolean::class.javaPrimitiveType,
                                )
                                .invoke(firebaseInstance, true)

                            Log.d(TAG, "${PREFIX}FirebaseAnalytics#setAnalyticsCollectionEnabled was called via reflection")
                        } catch (error: Throwable) {
                            Log.w(TAG, "${PREFIX}FirebaseAnalytics#setAnalyticsCollectionEnabled via reflection failed, cause: $error")
                        }
                    }

                    // Called on every resolved status, including each error-free form completion,
                    // not only the first.
                    listenerHolder.onConsentStatusReceived()
                }

                // Unresolved statuses dispatch nothing and do not notify the listener.
                ConsentInformation.ConsentStatus.REQUIRED,
                ConsentInformation.ConsentStatus.UNKNOWN -> {
                    // consent is not resolved yet
                }
            }
        }
    }
}
