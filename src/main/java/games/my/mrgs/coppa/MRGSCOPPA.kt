package games.my.mrgs.coppa

import android.app.Activity

import androidx.annotation.Keep

import games.my.mrgs.MRGSError
import games.my.mrgs.coppa.internal.CoppaImpl
import games.my.mrgs.utils.optional.BiConsumer

/**
 * COPPA: asks for a parent's email when the compliance info marks the user under COPPA.
 */
@Keep
abstract class MRGSCOPPA {

    abstract fun setUp(projectId: String, projectSecret: String?)

    abstract fun showCoppaFlowIfNeed(activity: Activity, callback: BiConsumer<MRGSCOPPAShowResult?, MRGSError?>)

    companion object {
        private val coppa: MRGSCOPPA by lazy { CoppaImpl() }

        @JvmStatic
        fun getInstance(): MRGSCOPPA = coppa
    }
}
