package com.braviria.internal

class SdkSession {
    /**
     * Callbacks waiting for the session, run once by SessionCallbackFlusher.
     */
    val pending = ArrayList<() -> Unit>()
}
