package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * Holds at most one running ScheduledJob; start() is idempotent until stop() clears it.
 */
class DelayedRemoteLogger(val job: Runnable, val delayUnit: TimeUnit) : Closeable {
    @Volatile
    var worker: ScheduledJob? = null

    fun start() {
        if (worker == null) {
            synchronized(this) {
                if (worker == null) {
                    // The argument is the job property; the local name is not yet in scope.
                    val job = ScheduledJob(job, delayUnit)
                    job.start()
                    // Published only after start(), so other threads never see an unstarted
                    // worker.
                    this.worker = job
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
