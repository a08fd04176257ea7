package com.braviria.internal

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class UriEventCollector(private val owner: WebAdViewModel) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        owner.emitEvent(UriOpenedEvent(value))
    }
}
