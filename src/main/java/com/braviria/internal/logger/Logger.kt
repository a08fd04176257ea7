package com.braviria.internal.logger

internal class Logger {

    /**
     * ADS and MODULE share names with the LogCategory channels used in this code.
     */
    enum class Tag { ADS, ADAPTER, CORE, NETWORK, EVENT, MODULE }
}
