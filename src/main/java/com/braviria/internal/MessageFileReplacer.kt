/*
 * Rewrites a stored message under the store's mutex. The old file is renamed to name.tmp, the
 * payload is written at the original path, and then the backup is deleted. Returns false if no
 * stored file exists, a stale .tmp can't be removed, or any step fails.
 */
package com.braviria.internal

import kotlinx.coroutines.sync.withLock
import java.io.File

class MessageFileReplacer(
    private val store: ClientContext,
    private val name: String,
    private val payload: ServerMessage,
) {
    suspend fun replace(): Boolean {
        return store.mutex.withLock {
            val f = File(store.storageDir.value, name)
            if (!f.exists()) {
                return false // No stored message to replace
            }

            val tmp = File(store.storageDir.value, "$name.tmp")
            if (tmp.exists()) {
                if (!FileUtils.delete(tmp)) {
                    return false
                }
            }

            if (!FileUtils.rename(f, tmp)) {
                return false
            }

            ClientContext.writeMessageFile(f, payload) && FileUtils.delete(tmp)
        }
    }
}
