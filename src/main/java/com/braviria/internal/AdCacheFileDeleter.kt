/*
 * Deletes the named file from the sender's cache directory; if the file is missing, the call only
 * logs under ADS and returns.
 */
package com.braviria.internal

import com.braviria.internal.LogCategory.ADS

import java.io.File

internal class AdCacheFileDeleter(private val sender: AdSender, private val fileName: String) {

    suspend fun delete() {
        val file = File(sender.cacheDirectory(), fileName)

        if (!file.exists()) {
            ADS.report {
                "Advertising cache $fileName is not exists."
            }
            return
        }

        FileUtils.delete(file)
    }
}
