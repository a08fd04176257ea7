/*
 * On each get call, builds a new ClientContext from the Context the injected factory returns.
 * Dagger's check throws if that result is null.
 */
package com.braviria.internal

import android.content.Context
import dagger.internal.Factory
import dagger.internal.Preconditions

internal class ContextBoundFactory(
    module: AppModule,
    private val contextFactory: Factory<Context>
) : Factory<ClientContext> {
    override fun get(): ClientContext =
        Preconditions.checkNotNullFromProvides(ClientContext(contextFactory.get()))
}
