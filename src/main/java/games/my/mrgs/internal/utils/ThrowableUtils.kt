package games.my.mrgs.internal.utils

import kotlin.coroutines.cancellation.CancellationException

/**
 * The cause a coroutine's cancellation wraps, else the throwable itself.
 */
fun Throwable.unwrapCancellationException(): Throwable {
    var current: Throwable = this
    while (current is CancellationException) {
        current = current.cause ?: return current
    }
    return current
}
