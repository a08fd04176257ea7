// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import java.io.File
import java.net.URL
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class FileDownloadContinuation(
    val downloader: FileDownloader,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var url: URL? = null
    var file: File? = null
    var deleteOnFailure: Ref.BooleanRef? = null
    var result: Any? = null
    var label = 0
    /**
     * Saves the resumed result and sets the sign bit of label with Integer.MIN_VALUE. It then
     * calls download again with null and zero arguments, passing this continuation, which carries
     * url, file and deleteOnFailure.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return downloader.download(null, null, 0, 0L, this)
    }
}
