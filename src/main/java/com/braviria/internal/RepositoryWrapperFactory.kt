/*
 * Dagger factory that builds a fresh AdUseCase on each get call from the repository supplied by
 * repositoryProvider.
 */
package com.braviria.internal

import dagger.internal.Factory
import dagger.internal.Preconditions

internal class RepositoryWrapperFactory(
    module: ApiModule,
    private val repositoryProvider: RepositoryProvider
) : Factory<AdUseCase> {

    override fun get(): AdUseCase {
        // The provided value is cast to Repository; any other type fails here.
        val repository = repositoryProvider.get() as Repository

        return Preconditions.checkNotNullFromProvides(AdUseCase(repository))
    }
}
