/*
 * The IO dispatcher that the id providers switch to for their blocking reads.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object AppDispatchers {
    val io: CoroutineDispatcher = Dispatchers.IO
}
