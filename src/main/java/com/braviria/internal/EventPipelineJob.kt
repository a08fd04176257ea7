package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the view model's events to the page in order: those that pass the filter as error events,
 * other native JSON events as they are. The page's own events and the rest stay native.
 */
internal class EventPipelineJob(
    private val viewModel: AdViewModel,
    private val filter: (Event) -> Boolean,
    private val bridge: WebViewBridge
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val errors = ErrorEventMapper { bridge.dispatchEvent(it) }
        viewModel.events.collect { event ->
            when {
                filter(event) -> errors.emit(event)
                event is JsonEvent -> bridge.dispatchEvent(event)
            }
        }
    }
}
