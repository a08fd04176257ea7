/*
 * Saves a new message under the store's mutex as a file named by the current time in milliseconds.
 * It is written first to a .tmp sibling, then renamed into place, and that name is returned. On
 * any failure it logs, deletes both target and temporary files, and returns null.
 */
package com.braviria.internal

import kotlinx.coroutines.sync.withLock
import java.io.File

class MessageStoreWriter(
    private val store: ClientContext,
    private val message: ServerMessage,
) {
    @Suppress("LongMethod")
    suspend fun store(): String? {
        return store.mutex.withLock {
            var file: File? = null
            var tmp: File? = null
            try {
                var id = System.currentTimeMillis().toString()
                file = File(store.storageDir.value, id)
                // On a name clash a "1" is appended until the name is unused. For example, if 123
                // exists the id becomes 1231, then 12311.
                while (file.exists()) {
                    id += "1"
                    file = File(store.storageDir.value, id)
                }

                tmp = File(store.storageDir.value, "$id.tmp")
                if (!ClientContext.writeMessageFile(tmp, message)) {
                    error("write message($id) to $tmp failed")
                }

                if (!FileUtils.rename(tmp, file)) {
                    error("write message failed, couldn't rename $tmp to $file")
                }

                id
            } catch (t: Exception) {
                LogCategory.NETWORK.report(t) { "Couldn't store message" }
                file?.let { FileUtils.delete(it) }
                tmp?.let { FileUtils.delete(it) }
                null
            }
        }
    }
}
