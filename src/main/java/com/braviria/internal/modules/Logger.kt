package com.braviria.internal.modules

import com.braviria.InternalAPI
import com.braviria.internal.ErrorReporter

@InternalAPI
class Logger {

    /**
     * Every level routes to ErrorReporter.MODULE with the tag in brackets. For example, tag "net"
     * and message "timeout" become "[net] timeout". The message lambda runs only inside
     * ErrorReporter's own lambda.
     */
    fun error(tag: String, error: Throwable? = null, message: () -> String) {
        ErrorReporter.MODULE.error(error) { "[$tag] ${message()}" }
    }

    fun warning(tag: String, message: () -> String) {
        ErrorReporter.MODULE.warning { "[$tag] ${message()}" }
    }

    fun info(tag: String, message: () -> String) {
        ErrorReporter.MODULE.info { "[$tag] ${message()}" }
    }

    fun debug(tag: String, message: () -> String) {
        ErrorReporter.MODULE.debug { "[$tag] ${message()}" }
    }
}
