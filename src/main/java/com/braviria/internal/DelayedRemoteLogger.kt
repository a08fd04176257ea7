/*
 * Starts at most one ScheduledJob for the given job and time unit, using double-checked locking on
 * a volatile field. It cancels and clears the job on stop or close, so a later start creates a
 * fresh one.
 */
package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit

class DelayedRemoteLogger(val job: Runnable, val delayUnit: TimeUnit) : Closeable {
    @Volatile
    var worker: ScheduledJob? = null

    fun start() {
        if (worker == null) {
            synchronized(this) {
                if (worker == null) {
                    val newWorker = ScheduledJob(job, delayUnit)
                    newWorker.start()
                    this.worker = newWorker
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        this.worker?.cancel()
        this.worker = null
    }

    override fun close() {
        stop()
    }
}
