/*
 * Drives the agreement dialog. loadContent reads the HTML asset named by the options, substitutes
 * the placeholders and hands the page to the view. The GdprWebViewProcessor then calls back here
 * when the page finishes, when the user accepts or when a link is tapped. Each outcome reaches the
 * ResultReceiver through GDPRDialogResultReceiver.send: true with the advertising choice on
 * accept, and false, false on cancel or when the asset can't be read. The view and the activity
 * are held only between loadContent and onDetach, so a callback after onDetach updates no view and
 * opens no link.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ResultReceiver
import android.util.Log

import games.my.mrgs.gdpr.internal.GDPRDialogResultReceiver
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity

/**
 * Loads the agreement asset, fills in the localized texts ({{key}} of mrgsgdpr_langs.json) and the publisher
 * ({{publisher}}), and answers the page's accept and links.
 */
internal class GdprPresenter(
    private var view: Contract.View?,
    private val options: ShowOptions,
    private val receiver: ResultReceiver,
) : Contract.Presenter, GdprWebViewProcessor.OnProcessorListener {

    /**
     * Set by loadContent and cleared by onDetach; onLinkClicked returns early while it is null.
     */
    private var context: Context? = null

    override val backgroundColor: Int
        get() = options.backgroundColor

    override fun loadContent(activity: Activity) {
        context = activity
        try {
            // use closes the reader even when reading fails; a missing asset throws here and lands
            // in the catch.
            val html = activity.assets.open(options.fileName).bufferedReader().use { it.readText() }
            view?.onShowContent(fill(html), "text/html", "utf-8")
        } catch (exception: Exception) {
            Log.e("MRGSGDPR", "Couldn't load agreement ${options.fileName}", exception)
            GDPRDialogResultReceiver.send(receiver, false, false)
            view?.closeDialog()
        }
    }

    private fun fill(html: String): String {
        // The publisher goes in first, then each JSON key in turn. With {"title":"Terms"}, "Hi
        // {{title}}" becomes "Hi Terms". A placeholder with no matching key stays in the page as
        // written.
        var text = html.replace("{{publisher}}", options.publisher)
        options.localization?.json?.let { json ->
            for (key in json.keys()) {
                text = text.replace("{{$key}}", json.optString(key))
            }
        }
        return text
    }

    override fun onPageLoaded() {
        view?.hideLoader()
    }

    override fun onAgreementAccepted(withAdvertising: Boolean) {
        GDPRDialogResultReceiver.send(receiver, true, withAdvertising)
        view?.closeDialog()
    }

    override fun onCancel() {
        GDPRDialogResultReceiver.send(receiver, false, false)
    }

    override fun onLinkClicked(url: String) {
        val context = context ?: return
        if (options.externalLinksInWebViewAllowed) {
            MRGSWebViewActivity.start(context, null, url)
        } else {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    override fun onDetach() {
        view = null
        context = null
    }
}
