/*
 * Services given to a module's init: id provider registration, an Android Context and a tagged
 * module logger.
 */
package com.braviria.internal.modules

import android.content.Context
import com.braviria.InternalAPI
import com.braviria.internal.identifier.IdProvider

@InternalAPI
interface Core {
    fun registerIdentifierProvider(idName: String, provider: IdProvider)
    val context: Context
    val logger: Logger
}
