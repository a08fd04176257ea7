package games.my.mrgs.firebase

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl

/**
 * The Firebase Analytics side of MRGS; one instance per process.
 */
abstract class MRGSFirebaseAnalytics {

    companion object {
        private val analytics: MRGSFirebaseAnalytics by lazy { FirebaseAnalyticsImpl() }

        @JvmStatic
        fun getInstance(): MRGSFirebaseAnalytics = analytics
    }
}
