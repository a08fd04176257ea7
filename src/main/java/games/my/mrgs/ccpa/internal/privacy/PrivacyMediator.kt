package games.my.mrgs.ccpa.internal.privacy

import android.content.Context

/**
 * Passes the CCPA choice to each external SDK that is present.
 */
class PrivacyMediator(context: Context) {
    private val privacies: List<BasePrivacy> = listOf(MintegralPrivacyV2(context))

    fun allowShareData(context: Context) {
        privacies.filter { it.isLibraryAvailable() }.forEach { it.allowShareData() }
    }

    fun preventShareData(context: Context) {
        privacies.filter { it.isLibraryAvailable() }.forEach { it.preventShareData() }
    }
}
