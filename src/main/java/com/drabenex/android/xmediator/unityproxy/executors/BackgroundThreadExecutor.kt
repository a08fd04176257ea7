package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One background thread, so the callbacks reach Unity in the order they were given.
 */
object BackgroundThreadExecutor : Executor by Executors.newSingleThreadExecutor({ runnable ->
    Thread(runnable, "XMediatorUnityProxy").apply { isDaemon = true }
})
