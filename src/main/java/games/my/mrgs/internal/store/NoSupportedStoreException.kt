/*
 * An Exception that carries only a message, with no cause.
 */
package games.my.mrgs.internal.store

class NoSupportedStoreException(message: String) : Exception(message)
