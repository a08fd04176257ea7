/*
 * Runs the COPPA flow. setUp stores the project id, and showCoppaFlowIfNeed asks the GDPR module
 * for compliance info. It then answers from that info and from the parent email stored in the
 * preferences "mrgscoppa". A user under COPPA with no stored email gets a dialog that stays open
 * until a valid address is entered or the user cancels. The activity's application context is kept
 * so that reset can clear the stored email later.
 */
package games.my.mrgs.coppa.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.widget.EditText

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.data.UiLocalization
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.utils.optional.BiConsumer

import java.util.Locale

/**
 * The COPPA flow: under COPPA (from the compliance info) the user gives a parent's email once, kept in the
 * preferences "mrgscoppa"; otherwise the callback says no flow is needed.
 */
internal class CoppaImpl : MRGSCOPPA() {
    private var projectId: String? = null
    private var appContext: Context? = null

    override fun setUp(projectId: String, projectSecret: String?) {
        this.projectId = projectId
    }

    override fun showCoppaFlowIfNeed(activity: Activity, callback: BiConsumer<MRGSCOPPAShowResult?, MRGSError?>) {
        appContext = activity.applicationContext
        val projectId = projectId
        // Calling this before setUp fails at once with code -1, and no compliance check runs.
        if (projectId == null) {
            callback.accept(null, MRGSError(-1, "MRGSCOPPA#setUp has never been called"))
            return
        }
        (MRGSGDPR.getInstance() as GDPR).checkCompliance(activity, projectId) { info ->
            val email = prefs(activity).getString(PARENT_EMAIL, null)
            // The order matters. A user not under COPPA, or null info, gets false before the
            // stored email is read. A stored email skips the dialog. A finishing or destroyed
            // activity can't host a dialog, so that case ends in an error.
            when {
                info?.isUnderCOPPA != true -> callback.accept(MRGSCOPPAShowResult(false, null), null)
                email != null -> callback.accept(MRGSCOPPAShowResult(true, email), null)
                activity.isFinishing || activity.isDestroyed -> callback.accept(null, MRGSError(-1, localization().error))
                else -> showEmailDialog(activity, callback)
            }
        }
    }

    private fun showEmailDialog(activity: Activity, callback: BiConsumer<MRGSCOPPAShowResult?, MRGSError?>) {
        val texts = localization()
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "email"
        }
        // The positive button gets no listener here so that the click handler below can replace
        // it. With a builder listener, the dialog would close even on an invalid email.
        // setCancelable(false) leaves the two buttons as the only ways out.
        val dialog = AlertDialog.Builder(activity)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback.accept(null, MRGSError(-1, texts.error)) }
            .show()
        // getButton returns the button only after show(), which is why this runs after the builder
        // chain.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val email = input.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                input.error = texts.invalidEmail
            } else {
                Log.d("MRGSCOPPA", "Parent email given")
                prefs(activity).edit().putString(PARENT_EMAIL, email).apply()
                dialog.dismiss()
                callback.accept(MRGSCOPPAShowResult(true, email), null)
            }
        }
    }

    private fun localization(): UiLocalization {
        val locale = Locale.getDefault()
        // Brazilian Portuguese maps to "ptbr". Any other locale uses its bare language code, so
        // pt_PT gives "pt".
        return UiLocalization.fromLanguage(if (locale.language == "pt" && locale.country == "BR") "ptbr" else locale.language)
    }

    /**
     * Falls back to the service's app context when no flow has run yet. With neither context,
     * nothing is cleared.
     */
    fun reset() {
        (appContext ?: MRGService.getAppContext())?.let { prefs(it).edit().clear().apply() }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("mrgscoppa", Context.MODE_PRIVATE)

    private companion object {
        const val PARENT_EMAIL = "parent_email"
    }
}
