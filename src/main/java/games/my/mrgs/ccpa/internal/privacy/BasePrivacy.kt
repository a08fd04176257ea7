/*
 * Base for one external SDK's data-sharing switch. Subclasses name the SDK class and implement
 * allow and prevent, and callers first ask isLibraryAvailable, which loads that class by name. The
 * two log helpers tag each result with MRGSGDPR and the library name.
 */
package games.my.mrgs.ccpa.internal.privacy

import android.content.Context
import android.util.Log

/**
 * One external SDK's data-sharing switch; used only when the SDK's class ([getLibraryName]) is present.
 */
internal abstract class BasePrivacy(protected val context: Context) {

    abstract fun getLibraryName(): String

    abstract fun allowShareData()

    abstract fun preventShareData()

    /**
     * A missing class gives false. Other errors raised while loading the class are not caught.
     */
    fun isLibraryAvailable(): Boolean = try {
        Class.forName(getLibraryName())
        true
    } catch (exception: ClassNotFoundException) {
        false
    }

    protected fun logSuccessCall(allowShareData: Boolean) {
        Log.d(TAG, "${getLibraryName()}: share data ${if (allowShareData) "allowed" else "prevented"}")
    }

    protected fun logFailedCall(allowShareData: Boolean, cause: Throwable) {
        Log.e(TAG, "${getLibraryName()}: couldn't ${if (allowShareData) "allow" else "prevent"} share data", cause)
    }

    private companion object {
        const val TAG = "MRGSGDPR"
    }
}
