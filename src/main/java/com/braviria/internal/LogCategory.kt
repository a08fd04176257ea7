package com.braviria.internal

import android.util.Log

/**
 * The SDK's log channels. Errors and warnings always print; info and debug only with debug enabled.
 */
enum class LogCategory {
    ADS, ADAPTER, CORE, NETWORK, EVENT, MODULE;

    val tag: String
        get() = "Braviria-$name"

    fun error(error: Throwable? = null, message: () -> String) {
        Log.e(tag, message(), error)
    }

    fun warning(message: () -> String) {
        Log.w(tag, message())
    }

    fun info(message: () -> String) {
        if (debugEnabled) Log.i(tag, message())
    }

    fun debug(message: () -> String) {
        if (debugEnabled) Log.d(tag, message())
    }

    companion object {
        @Volatile
        var debugEnabled = false
    }
}
