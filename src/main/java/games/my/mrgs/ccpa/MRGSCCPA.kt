package games.my.mrgs.ccpa

import android.content.Context

import androidx.annotation.Keep

import games.my.mrgs.ccpa.internal.CCPA

/**
 * CCPA: whether the user is under it, and the user's data-sharing preference (1 = do not share).
 */
@Keep
abstract class MRGSCCPA {

    abstract val isUnderCCPA: Boolean

    abstract fun getCCPAUserPreference(): Int

    abstract fun setCCPAUserPreference(preference: Int)

    companion object {
        @Volatile
        private var instance: MRGSCCPA? = null

        @JvmStatic
        fun getInstance(context: Context): MRGSCCPA =
            instance ?: synchronized(this) { instance ?: CCPA(context).also { instance = it } }

        /**
         * Null until getInstance(context) has made the instance.
         */
        @JvmStatic
        fun getInstance(): MRGSCCPA? = instance
    }
}
