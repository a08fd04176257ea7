package com.drabenex.android.xmediator.unityproxy

import android.app.Activity
import android.os.Looper
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What Unity's C# side received: each callback's name and arguments, and the thread it came on. */
class Received {
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    val threads = mutableSetOf<String>()
    val names get() = calls.map { it.first }
    fun args(name: String) = calls.last { it.first == name }.second

    /** A listener of any Unity interface that records here. */
    fun <T> listener(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        synchronized(this) {
            calls += method.name to (args?.toList() ?: emptyList())
            threads += Thread.currentThread().name
        }
        null
    })
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Runs the main thread's and the background executor's queues until both are empty. */
fun settle() = repeat(4) {
    shadowOf(Looper.getMainLooper()).idle()
    CountDownLatch(1).apply { BackgroundThreadExecutor.execute { countDown() } }.await(30, TimeUnit.SECONDS)
}

fun Activity.clickView(description: String) {
    val found = ArrayList<android.view.View>()
    window.decorView.findViewsWithText(found, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
    settle()
}

/** The last view added to the activity's content. */
fun Activity.lastContentView(): android.view.View =
    findViewById<android.widget.FrameLayout>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) }
