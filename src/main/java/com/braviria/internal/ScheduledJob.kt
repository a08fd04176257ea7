package com.braviria.internal

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs the job on its own thread, once per delay unit, until cancelled.
 */
class ScheduledJob(private val job: Runnable, private val delayUnit: TimeUnit) {
    private val executor = Executors.newSingleThreadScheduledExecutor()

    fun start() {
        executor.scheduleWithFixedDelay(job, 1, 1, delayUnit)
    }

    fun cancel() {
        executor.shutdownNow()
    }
}
