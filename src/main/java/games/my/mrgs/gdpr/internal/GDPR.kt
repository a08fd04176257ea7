/*
 * Implements the MRGSGDPR consent API: a ComplianceCenter holds stored agreement state and
 * compliance lookups, a GDPREventManager records open and accept events, and an MRGSGDPRDialog
 * shows the agreement. setup must run first, because it stores projectId and sets isInitialized,
 * and most show and accept paths check both. A show request may first run the COPPA flow on the UI
 * thread. It then goes through shouldShowInternal, which picks a show reason from fresh or cached
 * compliance info, then to a file and localization choice that builds ShowOptions, and finally to
 * the dialog, whose receiver stores the acceptance. Deprecated setters mutate the shared
 * defaultShowParams, and every outcome is reported both to the optional per-call callback and to
 * the shared onShowListener.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.CCPA
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaImpl
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

internal class GDPR : MRGSGDPR {

    /**
     * Set to true only as the last step of setup. While it is false, checkInitialization throws
     * IllegalStateException and setup does its work again.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Written by setup and rewritten by the legacy show path. Every show and accept path reads it
     * through checkNotNull, so they throw IllegalStateException while it is still null.
     */
    private var projectId: String? = null
    private var onShowListener: MRGSGDPR.OnShowListener? = null
    /**
     * Lets the legacy showAgreementAtActivity path keep a publisher file set explicitly instead of
     * replacing it with the file passed to that call.
     */
    private var wasPublisherUpdateFileCalled = false
    /**
     * When true, a user who never accepted is shown the initial agreement only if compliance is
     * unknown or under GDPR or PIPA. onlyEU(false) shows it to everyone.
     */
    private var isEUOnly = true
    /**
     * Read only by the legacy show path to pick a localization entry. It is never empty, because
     * setLocalizationLanguage turns an empty value into "en".
     */
    private var localizationLanguage = "en"

    /**
     * Shared, mutable show settings. Deprecated setters write into it, showAgreement without
     * params passes it on directly, and the legacy path copies it before applying per-call file
     * names.
     */
    private val defaultShowParams: MRGSGDPRShowParams
    private val eventManager: GDPREventManager
    private val complianceCenter: ComplianceCenter

    /**
     * Takes all three collaborators from the caller instead of building them, unlike the internal
     * no-argument constructor.
     */
    constructor(
        defaultShowParams: MRGSGDPRShowParams,
        eventManager: GDPREventManager,
        complianceCenter: ComplianceCenter,
    ) {
        this.defaultShowParams = defaultShowParams
        this.eventManager = eventManager
        this.complianceCenter = complianceCenter
    }

    internal constructor() {
        this.defaultShowParams = MRGSGDPRShowParams()
        this.eventManager = GDPREventManager()
        // Relies on the eventManager field being assigned first, so the compliance center and this
        // class share one event manager instance.
        this.complianceCenter = ComplianceCenter(VersionHandler(), eventManager)
    }

    internal fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        return complianceCenter.getLatestComplianceInfo(context)
    }

    /**
     * Reports success only when the update produced info and no exception. For example, info
     * present together with an exception gives false, with the exception passed on.
     */
    internal fun fetchComplianceForPrivacy(
        context: Context,
        projectId: String,
        callback: (Boolean, Exception?) -> Unit,
    ) {
        complianceCenter.update(context, projectId) { info: ComplianceInfo?, exception: Exception? ->
            callback(exception == null && info != null, exception)
        }
    }

    /**
     * Throws IllegalArgumentException for an empty id or secret even when already initialized.
     * After a successful first call, later calls ignore their arguments, including a different
     * projectId.
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        require(projectId.isNotEmpty()) { "ProjectId cannot be null or empty" }
        require(projectSecret.isNotEmpty()) { "ProjectSecret cannot be null or empty" }
        if (!isInitialized.get()) {
            this.projectId = projectId
            // The app context is set before the CCPA and COPPA instances are created and before
            // the compliance update starts.
            MRGServiceImpl.setAppContext(context)
            MRGSCCPA.getInstance(context)
            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
            // Starts a compliance update whose result is not awaited here; show paths fetch again
            // through checkCompliance.
            complianceCenter.update(context, projectId)
            onAppStart()
            isInitialized.set(true)
        }
    }

    /**
     * Throws IllegalStateException with the given message when setup has not completed.
     */
    private fun checkInitialization() {
        check(isInitialized.get()) {
            "Setup must be called before call this method"
        }
    }

    fun hasNewAgreementVersion(context: Context): Boolean {
        return complianceCenter.hasNewAgreementVersion(context)
    }

    fun hasNewPublisher(context: Context): Boolean {
        return complianceCenter.hasNewPublisher(context)
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return complianceCenter.hasAgreementAcceptedAtLeastOnce(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setPublisherUpdateFile(fileName: String?) {
        // Flags the explicit choice so showAgreementAtActivityInternal keeps this file instead of
        // the per-call one.
        wasPublisherUpdateFileCalled = true
        defaultShowParams.setPublisherUpdateFile(fileName)
    }

    override fun onlyEU(value: Boolean) {
        isEUOnly = value
    }

    @Deprecated("Deprecated in Java")
    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate) {
        // Wraps the legacy delegate as an OnShowListener; a null delegate clears the listener.
        setOnShowListener(delegate?.let { OnShowListenerAdapter(it) })
    }

    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Forwards with alpha 1.0f, so this overload always gives an opaque background.
        defaultShowParams.setBackgroundColor(red, green, blue, 1.0f)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    @Deprecated("Deprecated in Java")
    override fun setUseWebViewForExternalLinks(value: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(value)
    }

    @Deprecated("Deprecated in Java")
    override fun withAdvertising(value: Boolean) {
        defaultShowParams.withAdvertising(value)
    }

    @Deprecated("Deprecated in Java")
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String?) {
        defaultShowParams.setAutomaticCOPPAFlowEnabled(true)
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreementTime(context: Context): Int {
        // Narrows the compliance center's value with toInt().
        return complianceCenter.getAgreementTime(context).toInt()
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return complianceCenter.getAgreement(context)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement {
        return complianceCenter.getAcceptedAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setLocalizationLanguage(language: String) {
        // Keeps any non-empty code unchanged, for example "de" stays "de", while "" becomes "en".
        localizationLanguage = language.takeUnless { it.isNullOrEmpty() } ?: "en"
    }

    @Deprecated("Deprecated in Java")
    override fun getSupportedLocalizations(context: Context): List<String> {
        // Returns languages in asset order and skips entries with an empty language. Duplicates
        // are kept, and the list is empty when the asset can't be read.
        return buildList {
            for (localization in getLocalizations(context)) {
                if (localization.getLanguage().isNotEmpty()) {
                    add(localization.getLanguage())
                }
            }
        }
    }

    /**
     * Reads the bundled asset mrgsgdpr_langs.json as a JSON array. Each element is parsed on its
     * own, so a malformed entry is logged and skipped while the others are kept. A missing, empty
     * or non-array file is logged and yields an empty list.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val localizations = ArrayList<MRGSGDPRLocalization>()
        try {
            val inputStream = context.assets.open("mrgsgdpr_langs.json")
            val localizationsString = MRGSStreamUtils.streamToString(inputStream)
            if (localizationsString.isNullOrEmpty()) {
                // error() throws IllegalStateException, which the outer catch turns into a log
                // line and an empty result.
                error("Localization json is empty.")
            }
            val array = JSONArray(localizationsString)
            for (i in 0 until array.length()) {
                try {
                    localizations.add(MRGSGDPRLocalization(array.getJSONObject(i)))
                } catch (exception: Exception) {
                    Log.e(
                        "MRGSGDPR",
                        "Couldn't parse localization, cause: ${exception.message}",
                        exception,
                    )
                }
            }
        } catch (exception: Exception) {
            Log.e(
                "MRGSGDPR",
                "Couldn't open localizations: mrgsgdpr_langs.json",
                exception,
            )
        }
        return localizations
    }

    override fun openLinkInWebView(context: Context, url: String, language: String) {
        MRGSWebViewActivity.start(context, null, url)
    }

    /**
     * Calls the consumer with the updated info when present, otherwise with the cached info,
     * otherwise with null. An update error is only logged and never reaches the consumer.
     */
    fun checkCompliance(
        context: Context,
        projectId: String,
        callback: Consumer<ComplianceInfo?>,
    ) {
        complianceCenter.update(context, projectId) { info, error ->
            error?.let {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${it.message}", it)
            }

            // Falls back to the cached compliance info when the update yields nothing.
            var result = info
            if (result == null) {
                Log.w(
                    "MRGSGDPR",
                    "Couldn't get compliance info from the internet. Looking for cache.",
                )
                result = complianceCenter.getLatestComplianceInfo(context)
                if (result == null) {
                    Log.w(
                        "MRGSGDPR",
                        "Couldn't get compliance info from the cache.",
                    )
                }
            }

            Log.d("MRGSGDPR", "#checkCompliance result: $result")
            callback.accept(result)
        }
    }

    /**
     * Does not require setup. Null compliance info counts as under GDPR, so a failed network fetch
     * with no cache reports true. With an empty projectId the callback is never called; the call
     * is only logged.
     */
    @Deprecated("Deprecated in Java")
    override fun checkIfUserGetsUnderGDPR(
        activity: Activity,
        projectId: String?,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus,
    ) {
        MRGServiceImpl.setAppContext(activity)
        if (activity != null && !projectId.isNullOrEmpty()) {
            MRGSCCPA.getInstance(activity)
            callback?.let {
                checkCompliance(activity, projectId) { info: ComplianceInfo? ->
                    Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $info")
                    callback.onAsyncStatus(info == null || info.isUnderGDPR)
                }
            }
        } else {
            Log.d(
                "MRGSGDPR",
                "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId",
            )
        }
    }

    /**
     * Uses the isEUOnly argument instead of the onlyEU setting. It reports true for any reason
     * other than NONE, and a null appId is passed on as an empty string.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldShowGDPR(
        activity: Activity,
        appId: String?,
        isEUOnly: Boolean,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus,
    ) {
        MRGServiceImpl.setAppContext(activity)
        MRGSCCPA.getInstance(activity)
        callback?.let {
            shouldShowInternal(activity, appId.orEmpty(), isEUOnly) { reason: MRGSGDPRShowReason, agreement: MRGSGDPRAgreement? ->
                Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                callback.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
            }
        }
    }

    /**
     * Requires setup and uses the stored projectId and the onlyEU setting.
     */
    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        checkInitialization()
        shouldShowInternal(activity, checkNotNull(projectId), isEUOnly, callback)
    }

    /**
     * Picks the show reason after a compliance check. For a user who accepted before, a new
     * publisher wins over a new version, and neither gives NONE. For a user who never accepted,
     * the result is INITIAL unless isEUOnly is set and the info shows neither GDPR nor PIPA. For
     * example, never accepted, isEUOnly true and info with both flags false gives NONE, still with
     * the agreement.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        isEUOnly: Boolean,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>,
    ) {
        checkCompliance(context, projectId) { complianceInfo: ComplianceInfo? ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")
                // Without compliance info, the publisher and version checks are skipped, so a user
                // who accepted before is never asked again here.
                if (complianceInfo == null) {
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                } else {
                    // Update reasons build the agreement from the compliance info, while the
                    // never-accepted branch asks the compliance center for it.
                    val agreement = Agreement(complianceInfo)
                    if (complianceCenter.hasNewPublisher(context)) {
                        Log.d(
                            "MRGSGDPR",
                            "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement",
                        )
                        callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    } else if (complianceCenter.hasNewAgreementVersion(context)) {
                        callback.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                        Log.d(
                            "MRGSGDPR",
                            "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement",
                        )
                    } else {
                        callback.accept(MRGSGDPRShowReason.NONE, null)
                        Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    }
                }
            } else {
                Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")
                val agreement = complianceCenter.getAgreement(context)
                if (!isEUOnly) {
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement",
                    )
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else if (complianceInfo == null || complianceInfo.isUnderGDPR || complianceInfo.isUnderPIPA) {
                    // Unknown compliance is treated as being under GDPR.
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement",
                    )
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.NONE, agreement)
                }
            }
        }
    }

    /**
     * Passes an empty file path. It becomes the initial, update and, unless setPublisherUpdateFile
     * was called, publisher file in the copied params.
     */
    @Deprecated("Deprecated in Java")
    override fun showDefaultAgreementAtActivity(activity: Activity, language: String) {
        if (activity == null) {
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
        } else {
            MRGServiceImpl.setAppContext(activity)
            showAgreementAtActivity(activity, "", language)
        }
    }

    /**
     * Throws when setup never stored a projectId. It also changes localizationLanguage for later
     * calls. Because this path has no callback, a COPPA error reaches only onShowListener.
     */
    @Deprecated("Deprecated in Java")
    override fun showAgreementAtActivity(activity: Activity, filePath: String, language: String) {
        val appId = checkNotNull(projectId) { "Setup must be called before call this method" }
        setLocalizationLanguage(language)
        MRGServiceImpl.setAppContext(activity)
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled()) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result, error ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    /**
     * Maps each localization by language, so a later entry with the same language replaces an
     * earlier one. For example, with localizationLanguage "fr" and only "en" present, "en" is
     * used.
     */
    private fun showAgreementAtActivityInternal(
        activity: Activity?,
        appId: String,
        filename: String,
    ) {
        // Rewrites projectId with the value captured by the caller, which the later checkNotNull
        // reads.
        projectId = appId
        if (activity == null) {
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
        } else {
            MRGSCCPA.getInstance(activity)
            val localizations: MutableMap<String, MRGSGDPRLocalization> = HashMap()
            for (localization in getLocalizations(activity)) {
                localizations[localization.getLanguage()] = localization
            }
            // Falls back to "en" when the chosen language has no entry. It stays null when neither
            // exists, and a null localization is filled in later by findSuitableLocalization.
            val localization = localizations[localizationLanguage] ?: localizations["en"]
            // Works on a copy so these per-call file names don't leak into defaultShowParams used
            // by later showAgreement calls.
            val params = defaultShowParams.copy()
            params.setInitialAgreementFile(filename)
            params.setUpdateAgreementFile(filename)
            params.setPublisherUpdateFile(
                if (wasPublisherUpdateFileCalled) {
                    defaultShowParams.getPublisherUpdateFile()
                } else {
                    filename
                },
            )
            params.setLocalization(localization)
            showAgreementInternal(activity, params, null)
        }
    }

    override fun showAgreement(activity: Activity) {
        // The three shorter overloads all end in the four-argument version, filling in
        // defaultShowParams or a null callback.
        showAgreement(activity, defaultShowParams, null)
    }

    override fun showAgreement(activity: Activity, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        showAgreement(activity, defaultShowParams, callback)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams) {
        showAgreement(activity, params, null)
    }

    /**
     * Calls checkInitialization on the caller's thread, so a missing setup throws at once rather
     * than inside the UI-thread task. A COPPA error goes to both the listener and the callback; a
     * COPPA result is only logged before the show continues.
     */
    override fun showAgreement(
        activity: Activity,
        params: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?,
    ) {
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            // The elvis falls back to the defaults if a Java caller passes null despite the
            // non-null parameter type.
            val showParams = params ?: defaultShowParams
            if (showParams.isAutomaticCOPPAFlowEnabled()) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { coppaResult: MRGSCOPPAShowResult?, error: MRGSError? ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $coppaResult")
                        showAgreementInternal(activity, showParams, callback)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            } else {
                showAgreementInternal(activity, showParams, callback)
            }
        }
    }

    /**
     * Reports NONE as a success, not an error: NO_AGREEMENT_UPDATES if the user accepted before,
     * otherwise NOT_COMPLIANT. Any other reason continues with the latest stored compliance info,
     * which later supplies the publisher and country.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null,
    ) {
        shouldShowInternal(activity, checkNotNull(projectId), isEUOnly) { reason: MRGSGDPRShowReason, agreement: MRGSGDPRAgreement? ->
            if (reason == MRGSGDPRShowReason.NONE) {
                val showResult = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d(
                        "MRGSGDPR",
                        "#showAgreement: No need to show agreement, cause: All up-to-date.",
                    )
                    ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES, null)
                } else {
                    Log.d(
                        "MRGSGDPR",
                        "#showAgreement: No need to show agreement, cause: User is not under GDPR.",
                    )
                    ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT, null)
                }
                onShowListener?.onAgreementAccepted(showResult)
                callback?.accept(showResult, null)
                // Returns from the lambda only, so the dialog path below is skipped.
                return@shouldShowInternal
            }
            val complianceInfo = complianceCenter.getLatestComplianceInfo(activity)
            Log.d(
                "MRGSGDPR",
                "#showAgreement with reason: $reason and compliance: $complianceInfo",
            )
            showAgreementInternal(activity, params, reason, agreement, complianceInfo, callback)
        }
    }

    /**
     * Picks the file from the params, the reason, the agreement and the currently stored
     * advertising consent. A null or empty name ends with an MRGSError(-1). The localization from
     * params is used when set, otherwise the best match from the asset list.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement? = null,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null,
    ) {
        val fileName = findSuitableAgreementFile(
            params,
            reason,
            agreement,
            complianceCenter.isAdvertisingAccepted(activity),
        )
        if (fileName.isNullOrEmpty()) {
            val message = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $message")
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        } else {
            var localization = params.getLocalization()
            if (localization == null) {
                localization = findSuitableLocalization(getLocalizations(activity))
            }
            val host = MRGService.getInstance().host
            showAgreementInternal(
                activity,
                ShowOptions(
                    projectId = checkNotNull(projectId),
                    fileName = fileName,
                    publisher = complianceInfo?.publisher ?: "",
                    backgroundColor = params.getBackgroundColor(),
                    externalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed,
                    host = if (host.isUsingDefaultHost) null else host.host,
                    localization = localization?.toJson()?.let { Localization(it) },
                ),
                complianceInfo,
                callback,
            )
        }
    }

    /**
     * Refuses to attach the dialog to a finishing or destroyed activity. Any exception from the
     * asset check, the version lookup, the open event or the dialog show is caught and reported as
     * MRGSError(-1) to the listener and the callback.
     */
    private fun showAgreementInternal(
        activity: Activity,
        options: ShowOptions,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null,
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            val message = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", message)
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        } else {
            try {
                activity.checkAssets(options.fileName)
                val projectId = options.projectId
                // The version and publisher are captured before the dialog opens, so an acceptance
                // stores the values that were current when it was shown.
                val agreementVersion = complianceCenter.getAgreementVersion(activity)
                val publisher = complianceInfo?.publisher
                // The open event is sent before the dialog is shown, so it is recorded even if
                // showing then throws.
                eventManager.sendOpenAgreementEvent(projectId, agreementVersion)

                Log.d("MRGSGDPR", "#show dialog with options: $options")
                MRGSGDPRDialog.show(
                    activity = activity,
                    showOptions = options,
                    receiver = object : GDPRDialogResultReceiver() {
                        override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                            Log.d(
                                "MRGSGDPR",
                                "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, withAdvertising: $withAdvertising",
                            )

                            if (isAccepted) {
                                // Advertising consent once given is kept.
                                val isAdvertisingAccepted = withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                                // Stored before the result is built, so getAcceptedAgreement is
                                // read after the new acceptance is saved.
                                complianceCenter.setAgreedVersion(
                                    activity,
                                    agreementVersion,
                                    publisher,
                                    isAdvertisingAccepted,
                                )
                                // Falls back to the device locale's country, which can be an empty
                                // string, when no compliance info is available.
                                val country = complianceInfo?.country ?: Locale.getDefault().country
                                eventManager.sendAcceptAgreementEvent(
                                    projectId,
                                    agreementVersion,
                                    country,
                                    isAdvertisingAccepted,
                                )
                                val result = ShowResult(
                                    MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED,
                                    getAcceptedAgreement(activity),
                                )
                                onShowListener?.onAgreementAccepted(result)
                                callback?.accept(result, null)
                            } else {
                                // A declined dialog stores nothing and reports a "Canceled" error.
                                val error = MRGSError(-1, "Canceled")
                                onShowListener?.onAgreementError(error)
                                callback?.accept(null, error)
                            }
                        }
                    },
                )
            } catch (exception: Exception) {
                Log.e("MRGSGDPR", "#showAgreement failed, cause: ${exception.message}", exception)
                val error = MRGSError(
                    -1,
                    "Couldn't showAgreement cause: ${exception.message}",
                )
                onShowListener?.onAgreementError(error)
                callback?.accept(null, error)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun setUserHasAcceptedAgreement(context: Context, isGDPR: Boolean, withAdvertising: Boolean, agreementVersion: String?) {
        // Nothing is recorded as accepted when the user is not under GDPR.
        if (isGDPR) {
            // Throws IllegalStateException if setup never stored a projectId.
            complianceCenter.acceptCurrentAgreement(context, checkNotNull(projectId), withAdvertising)
        }
    }

    /**
     * Records acceptance without showing the dialog, using the stored projectId; it requires
     * setup.
     */
    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        checkInitialization()
        complianceCenter.acceptCurrentAgreement(context, checkNotNull(projectId), withAdvertising)
    }

    fun onAppStart() {
        // Called from setup, so events that failed to send in earlier runs are retried once per
        // initialization.
        eventManager.resendUnsentEvents()
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpaInstance = MRGSCCPA.getInstance(activity)
        // True when the stored CCPA preference equals 1 or the instance reports isUnderCCPA.
        return ccpaInstance.getCCPAUserPreference() == 1 || ccpaInstance.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).getCCPAUserPreference()
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference)
    }

    /**
     * The safe casts skip the CCPA or COPPA reset when the instance is not of the expected
     * internal type. isInitialized and projectId in this object are left as they are.
     */
    override fun resetModule(context: Context) {
        (MRGSCCPA.getInstance() as? CCPA)?.reset(context)
        (MRGSCOPPA.getInstance() as? CoppaImpl)?.reset()
        complianceCenter.reset(context)
    }

    /**
     * Same lookup as the Context overload; an Activity argument matches this one.
     */
    fun getLatestComplianceInfo(activity: Activity): ComplianceInfo? {
        return complianceCenter.getLatestComplianceInfo(activity)
    }
}
