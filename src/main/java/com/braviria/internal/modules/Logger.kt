package com.braviria.internal.modules

import com.braviria.InternalAPI
import com.braviria.internal.LogCategory

@InternalAPI
class Logger {

    /**
     * Every level routes to LogCategory.MODULE with the tag in brackets. For example, tag "net"
     * and message "timeout" become "[net] timeout". The message lambda runs only inside
     * LogCategory's own lambda.
     */
    fun error(tag: String, error: Throwable? = null, message: () -> String) {
        LogCategory.MODULE.error(error) { "[$tag] ${message()}" }
    }

    fun warning(tag: String, message: () -> String) {
        LogCategory.MODULE.warning { "[$tag] ${message()}" }
    }

    fun info(tag: String, message: () -> String) {
        LogCategory.MODULE.info { "[$tag] ${message()}" }
    }

    fun debug(tag: String, message: () -> String) {
        LogCategory.MODULE.debug { "[$tag] ${message()}" }
    }
}
