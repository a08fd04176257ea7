package games.my.mrgs.gdpr.internal.ui

import android.app.Activity

/**
 * The agreement screen (View) and what drives it (Presenter).
 */
internal interface Contract {

    interface View {
        fun onShowContent(content: String, mimeType: String, encoding: String)

        fun hideLoader()

        fun closeDialog()
    }

    interface Presenter {
        val backgroundColor: Int

        fun loadContent(activity: Activity)

        fun onCancel()

        fun onDetach()
    }
}
