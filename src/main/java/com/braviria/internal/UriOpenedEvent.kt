/*
 * A native event that carries an Android Uri.
 */
package com.braviria.internal

import android.net.Uri

internal class UriOpenedEvent(val uri: Uri) : Event(EventSource.NATIVE)
