package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Hands an event from the page to the ad's view model.
 */
internal class EventDispatchJob(
    private val viewModel: AdViewModel,
    private val event: Event
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.emitEvent(event)
    }
}
