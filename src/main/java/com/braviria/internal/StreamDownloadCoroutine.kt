package com.braviria.internal

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.exhausted
import io.ktor.utils.io.readRemaining
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.io.asSink

/**
 * Coroutine for streaming downloading a file from a URL and storing it to a local file.
 */
class StreamDownloadCoroutine(
    private val targetFile: File,
    private val deleteOnFailure: Ref.BooleanRef,
    private val url: URL,
) {
    /**
     * Download the file from the given response and store it to the target file.
     * @param response The HTTP response to download the file from.
     */
    suspend fun download(response: HttpResponse) {
        try {
            val channel = response.body<ByteReadChannel>()
            FileOutputStream(targetFile).asSink().use { output ->
                while (!channel.exhausted()) {
                    channel.readRemaining().transferTo(output)
                }
            }
            // Runs after use() has closed the file, so the logged file is complete.
            LogCategory.NETWORK.report { completionMessage(url, targetFile) }
        } catch (e: Exception) {
            // A partial file is removed only when the caller's deleteOnFailure flag asks for it.
            if (deleteOnFailure.element && targetFile.exists()) {
                FileUtils.delete(targetFile)
            }
            when (e) {
                is CancellationException -> throw e
                else -> throw DownloadException(url.toString(), e)
            }
        }
    }

    companion object {
        private fun completionMessage(url: URL, targetFile: File) = "Completed loading file from: $url to $targetFile"
    }
}
