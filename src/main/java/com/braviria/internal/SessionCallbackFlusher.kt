/*
 * Runs every callback in session.pending, then clears the list, all while holding the list's
 * monitor.
 */
package com.braviria.internal

class SessionCallbackFlusher(private val session: SdkSession) {
    suspend fun flush() {
        synchronized(session.pending) {
            session.pending.forEach { callback -> callback() }
            session.pending.clear()
        }
    }
}
