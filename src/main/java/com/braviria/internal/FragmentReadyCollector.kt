/*
 * Handles the signal that the fragment's web content is ready, ignoring the emitted pair itself.
 * It optionally schedules the delayed runnable, marks the view model closed, reports result code 0
 * with the hardware acceleration flag, starts an OMID session when requested, and then emits
 * ResumedEvent (at most once) followed by LoadedEvent.
 */
package com.braviria.internal

import android.os.Bundle

import kotlinx.coroutines.flow.FlowCollector

internal class FragmentReadyCollector(private val fragment: WebViewFragment) : FlowCollector<Pair<*, *>> {

    override suspend fun emit(value: Pair<*, *>) {
        // The delay is scheduled only while delaySkipped is still false, using the same
        // delayMillis value for both the runnable and the post delay.
        if (!fragment.delaySkipped.get()) {
            with(fragment) {
                val delay = config.delayMillis()
                handler.postDelayed(DelayedRunnable(this, delay), delay)
            }
        }

        fragment.viewModel.closed = true

        fragment.resultReceiver.send(
            0,
            Bundle().apply {
                putBoolean("hardware_accelerated", fragment.webView().isHardwareAccelerated)
            }
        )

        // requireArguments throws if the fragment has no arguments; the factory may return null,
        // in which case no session is started.
        if (fragment.requireArguments().getBoolean("with_omid")) {
            fragment.omidSession = fragment.omidSessionFactory.create(fragment.webView())?.apply { start() }
        }

        // compareAndSet makes sure ResumedEvent is sent once even if onResume also tries to send
        // it, and it is emitted before LoadedEvent.
        if (fragment.isResumed && fragment.resumedEventSent.compareAndSet(false, true)) {
            fragment.viewModel.emitEvent(ResumedEvent())
        }

        fragment.viewModel.emitEvent(LoadedEvent())
    }
}
