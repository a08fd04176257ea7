/*
 * Reports whether this SDK's class loader can find a class, without initializing it. A missing
 * class and a linkage failure both count as absent.
 */
package com.braviria.internal

internal object ClassChecker {
    fun hasClass(className: String): Boolean =
        try {
            Class.forName(className, false, ClassChecker::class.java.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: LinkageError) {
            false
        }
}
