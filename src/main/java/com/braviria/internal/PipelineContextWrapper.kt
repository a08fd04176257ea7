/*
 * Wraps the Ktor response pipeline context that AfterStateHook passes to its handlers.
 */
package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.util.pipeline.PipelineContext

internal class PipelineContextWrapper(val context: PipelineContext<HttpResponse, Unit>)
