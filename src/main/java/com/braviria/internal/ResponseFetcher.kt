/*
 * Loads data from a JsonSource and wraps it in a JsonResponse.
 */
package com.braviria.internal

internal object ResponseFetcher {
    suspend fun fetch(source: JsonSource): JsonResponse {
        return JsonResponse(source.load())
    }
}
