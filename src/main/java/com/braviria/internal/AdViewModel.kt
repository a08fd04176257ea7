/*
 * Backs an ad view with shared state: a LiveData state, a LiveData signal posted after a URL
 * opens, and an event stream that callers feed through emitEvent. openUrl emits an open event,
 * starts a view intent and posts the signal. Failures there or in reading the volume are logged
 * and emitted as error events. Display settings are volatile fields shared across threads.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal abstract class AdViewModel(
    application: Application,
    val bidId: BidId,
    val defaultAdsDir: File,
    val useCase: AdUseCase
) : AndroidViewModel(application) {
    private val mutableState = MutableLiveData<Any>()
    val state: LiveData<Any> = mutableState

    private val mutableSignal = MutableLiveData<Unit>()
    val signal: LiveData<Unit> = mutableSignal

    /**
     * replay = 1 lets a collector that subscribes late still receive the most recent event, and
     * the extra buffer lets tryEmit take up to 20 more events without suspending.
     */
    private val mutableEvents = MutableSharedFlow<Event>(
        replay = 1,
        extraBufferCapacity = 20
    )

    val events: SharedFlow<Event> = mutableEvents.asSharedFlow()

    @Volatile
    var backgroundColor: Int = Color.BLACK

    @Volatile
    var displayMode = AdOrientation.AUTO

    // Initial state
    @Volatile
    var status: AdStatus = AdStatus.UNKNOWN

    @Volatile
    var closed: Boolean = false
    var pendingNavigation: Navigator? = null

    @Volatile
    var bounds = Rect()

    /**
     * Gives the music stream volume as a percent of its maximum, so 9 of 15 gives 60. On any
     * failure it logs, emits a warning event and returns 100.
     */
    val volumePercent: Int
        get() {
            return try {
                val am = getApplication<Application>()
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager

                val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                val actual = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                (actual / maxVolume * 100).toInt()
            } catch (e: Exception) {
                val cause = SystemVolumeException(e)
                LogCategory.ADS.error(cause) { "Couldn't get system volume" }
                emitEvent(NativeErrorEvent(cause, ErrorLevel.WARNING))
                100
            }
        }

    fun openUrl(url: String, byExternal: Boolean) {
        try {
            if (byExternal) {
                emitEvent(ExternalOpenEvent(url))
            } else {
                emitEvent(JsOpenEvent(url))
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
            // context rather than an activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
            // The signal is posted only after startActivity returns, but the open event above is
            // emitted even if starting the activity fails.
            mutableSignal.postValue(Unit)
        } catch (e: Exception) {
            val message = if (byExternal) {
                "Couldn't open by external: ${Uri.encode(url)}"
            } else {
                "Couldn't open by JS: ${Uri.encode(url)}"
            }
            val cause = OpenUrlException(message, e)
            LogCategory.ADS.error(cause) { message }
            emitEvent(NativeErrorEvent(cause, ErrorLevel.ERROR))
        }
    }

    open fun emitEvent(event: Event) {
        mutableEvents.tryEmit(event)
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
