/*
 * Shows consent content in a full-screen WebView dialog whose logic lives in a GdprPresenter. The
 * companion show() packs the ShowOptions and ResultReceiver into the arguments, and onCreate reads
 * them back to build the presenter. The presenter must exist before onCreateView, which reads its
 * background color and hands it to the WebView client. onViewCreated then asks it to load content,
 * and it calls back through onShowContent, hideLoader and closeDialog. onDestroyView detaches it
 * and drops it.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    internal var presenter: Contract.Presenter? = null

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")
        // Throws if the fragment was made without arguments or either key is missing, so it must
        // be created through show().
        val options: ShowOptions = requireNotNull(arguments!!.getParcelable("show_options"))
        val receiver: ResultReceiver = requireNotNull(arguments!!.getParcelable("receiver"))
        presenter = GdprPresenter(this, options, receiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The anonymous Dialog subclass applies GDPRTheme instead of the fragment's default dialog
        // theme.
        return object : Dialog(activity!!, R.style.GDPRTheme) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = inflater.context
        val root = FrameLayout(context).apply {
            setBackgroundColor(presenter!!.backgroundColor)
            // Runs on both focus gain and focus loss, so full-screen mode is reapplied after
            // system UI such as a notification shade takes focus.
            viewTreeObserver.addOnWindowFocusChangeListener {
                applyFullScreenMode(this@MRGSGDPRDialog)
            }
        }

        webView = WebView(root.context).apply {
            // Hidden until hideLoader swaps it with the spinner, so a half-rendered page is not
            // seen.
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            // Throws ClassCastException unless the presenter also implements OnProcessorListener.
            webViewClient = GdprWebViewProcessor(presenter!! as GdprWebViewProcessor.OnProcessorListener)
            webChromeClient = WebViewLogger("MRGSGDPR")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setMinimumFontSize(1)
                setMinimumLogicalFontSize(1)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }

        this.progressBar = ProgressBar(root.context).apply {
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }
        // The progress bar is added after the WebView, so it draws on top of it.
        root.addView(this.webView)
        root.addView(progressBar)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loading starts only once both views exist, because the presenter's callbacks touch
        // webView and progressBar.
        presenter!!.loadContent(activity!!)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        presenter?.onCancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // empty
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    override fun hideLoader() {
        // Posted on a main-looper handler, so the view swap runs on the UI thread 50 ms later
        // whatever thread calls this.
        handler.postDelayed({
            progressBar.hide()
            webView.show()
        }, 50)
    }

    override fun closeDialog() {
        webView.stopLoading()
        // With no Dialog, showsDialog is cleared so dismissal only removes the fragment. State
        // loss is allowed, so this also works after the state was saved.
        if (dialog == null) {
            showsDialog = false
        }
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        // Cleared before super, so a later onCancel finds null and skips the presenter.
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }

    internal companion object {

        fun show(
            activity: Activity,
            showOptions: ShowOptions,
            receiver: ResultReceiver
        ) {
            val dialog = MRGSGDPRDialog()
            val bundle = Bundle()
            bundle.putParcelable("receiver", receiver)
            bundle.putParcelable("show_options", showOptions)
            dialog.arguments = bundle
            dialog.show(activity.fragmentManager, "MRGSGDPR")
        }
    }
}
