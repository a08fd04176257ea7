/*
 * Forwards each collected Uri to the web ad view model as a UriOpenedEvent, so a Uri flow feeds
 * its event stream.
 */
package com.braviria.internal

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class UriEventCollector(private val viewModel: WebAdViewModel) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        viewModel.emitEvent(UriOpenedEvent(value))
    }
}
