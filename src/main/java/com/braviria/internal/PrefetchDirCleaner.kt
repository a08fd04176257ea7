/*
 * Deletes the sender's prefetch directory and throws IllegalStateException if deletion fails; a
 * missing directory is only logged.
 */
package com.braviria.internal

import com.braviria.internal.LogCategory.CORE

import kotlinx.coroutines.Job

internal class PrefetchDirCleaner(val sender: AdSender) {

    suspend fun clean() {
        if (!sender.prefetchDirectory().exists()) {
            CORE.report { "Prefetch dir is empty." }
            return
        }
        if (sender.job.isCompleted) {
            // Coroutines launched under a completed Job are cancelled at once, so the Job is
            // replaced first.
            sender.job = Job()
        }
        if (!FileUtils.delete(sender.prefetchDirectory())) {
            throw IllegalStateException("Couldn't clear prefetch dir.")
        }
    }
}
