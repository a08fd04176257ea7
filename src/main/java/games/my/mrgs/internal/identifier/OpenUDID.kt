package games.my.mrgs.internal.identifier

import android.content.Context
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.Consumer

/**
 * The device's OpenUDID: the id that most other apps' OpenUDID services report, else one generated
 * here; once found it is kept in OpenUDIDStorage and answered from there. With anonymization
 * enabled other apps are not asked.
 */
class OpenUDID private constructor() {
    companion object {
        private val instance = OpenUDID()

        @JvmStatic
        fun getInstance(): OpenUDID = instance
    }

    @Volatile
    private var platform: MRGSPlatform? = null

    @Volatile
    private var isAnonymizationEnabled = false

    private val callbacks = ArrayList<Consumer<String>>()
    private var isRequesting = false

    fun setPlatform(platform: MRGSPlatform) {
        this.platform = platform
    }

    fun setAnonymizationEnabled(enabled: Boolean) {
        isAnonymizationEnabled = enabled
    }

    /**
     * The stored id, or null before the first getOpenUDID has finished.
     */
    private val storedOpenUDID: String?
        get() = OpenUDIDStorage().openUDID

    /**
     * Answers on the main thread; callers that come while a search runs get its result.
     */
    fun getOpenUDID(context: Context, callback: Consumer<String>) {
        val stored = storedOpenUDID
        if (!stored.isNullOrEmpty()) {
            ThreadUtils.runOnUiThread { callback.accept(stored) }
            return
        }
        synchronized(callbacks) {
            callbacks.add(callback)
            if (isRequesting) {
                return
            }
            isRequesting = true
        }
        if (isAnonymizationEnabled) {
            onFound(null)
            return
        }
        MRGSOpenUdidClient.getClient(context).getOpenUDID(object : MRGSOpenUdidClient.ResultCallback {
            override fun onSuccess(uuid: String?) = onFound(uuid)

            override fun onFailure(error: Exception) {
                MRGSLog.d("OpenUDID: other apps gave no id, cause: $error")
                onFound(null)
            }
        })
    }

    private fun onFound(udid: String?) {
        val result = if (udid.isNullOrEmpty()) {
            MRGS.generateUniqueId().also { MRGSLog.d("OpenUDID generated for platform $platform") }
        } else {
            udid
        }
        OpenUDIDStorage().openUDID = result
        val waiting = synchronized(callbacks) {
            isRequesting = false
            ArrayList(callbacks).also { callbacks.clear() }
        }
        ThreadUtils.runOnUiThread {
            waiting.forEach { it.accept(result) }
        }
    }
}
