/*
 * Installs a client hook that adds its own phase right after the State phase of the receive
 * pipeline. That phase calls the handler with each received subject, wrapped in a
 * PipelineContextWrapper.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.ClientHook
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.util.pipeline.PipelinePhase

internal object AfterStateHook :
    ClientHook<suspend PipelineContextWrapper.(Any) -> Unit> {
    override fun install(
        client: HttpClient,
        handler: suspend PipelineContextWrapper.(Any) -> Unit
    ) {
        val phase = PipelinePhase("AfterState")
        client.receivePipeline.insertPhaseAfter(HttpReceivePipeline.State, phase)
        client.receivePipeline.intercept(phase) {
            handler(PipelineContextWrapper(this), subject)
        }
    }
}
