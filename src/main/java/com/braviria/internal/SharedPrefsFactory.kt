/*
 * On each get call, builds a new SharedPrefsStore from the preferences the provider returns.
 * Dagger's check throws if that result is null.
 */
package com.braviria.internal

import dagger.internal.Factory
import dagger.internal.Preconditions

internal class SharedPrefsFactory(
    module: AppModule,
    private val sharedPreferencesProvider: SharedPrefsProvider
) : Factory<SharedPrefsStore> {
    override fun get(): SharedPrefsStore =
        Preconditions.checkNotNullFromProvides(SharedPrefsStore(sharedPreferencesProvider.get()))
}
