/*
 * Flow collector that wraps each incoming event as a NativeErrorEvent and forwards it downstream.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorEventMapper(
    private val downstream: FlowCollector<ErrorEventWrapper>
) : FlowCollector<Event?> {

    override suspend fun emit(value: Event?) {
        // Relies on upstream emitting only non-null NativeErrorEvent values; anything else fails
        // this cast.
        downstream.emit(ErrorEventWrapper(value as NativeErrorEvent))
    }
}
