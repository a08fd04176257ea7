package games.my.mrgs.internal.utils

/**
 * The value, or IllegalArgumentException with the message when it is null or empty.
 */
fun requireNotEmpty(value: String?, lazyMessage: () -> Any): String {
    if (value.isNullOrEmpty()) {
        throw IllegalArgumentException(lazyMessage().toString())
    }
    return value
}

@JvmName("requireNotEmptyReceiver")
fun String?.requireNotEmpty(lazyMessage: () -> Any = { "value cannot be null or empty" }): String =
    requireNotEmpty(this, lazyMessage)
