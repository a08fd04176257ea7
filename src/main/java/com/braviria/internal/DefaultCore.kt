/*
 * Gives modules the app context, a Logger of their own and a way to add identifier providers.
 * Providers registered here go into the registry that Braviria built at start.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.internal.identifier.IdProvider
import com.braviria.internal.identifier.IdProviderRegistry
import com.braviria.internal.modules.Core
import com.braviria.internal.modules.Logger

/**
 * The Core that the SDK hands to its modules.
 */
internal class DefaultCore(
    override val context: Context,
    private val registry: IdProviderRegistry
) : Core {
    override val logger = Logger()

    override fun registerIdentifierProvider(idName: String, provider: IdProvider) {
        registry.register(idName, provider)
    }
}
