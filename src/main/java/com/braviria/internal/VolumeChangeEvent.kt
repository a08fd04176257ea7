/*
 * JSON event named volumeChange that records the old and new volume from a VolumeEvent.
 */
package com.braviria.internal

class VolumeChangeEvent(event: VolumeEvent) : JsonEvent("volumeChange") {
    init {
        json.put("oldVolume", event.oldVolume)
        json.put("newVolume", event.newVolume)
    }
}
