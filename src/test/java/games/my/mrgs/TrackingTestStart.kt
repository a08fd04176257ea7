package games.my.mrgs

import android.os.Looper
import games.my.mrgs.server.MRGSServerStandIn
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

/**
 * Starts the SDK the way a game does, against one server stand-in on loopback for the test run.
 */
object TrackingTestStart {
    private val standIn: MRGSServerStandIn by lazy { MRGSServerStandIn.start() }

    fun start(): MRGSServerStandIn {
        standIn.useAsMRGSHost()
        if (!MRGService.getInstance().isInitialized) {
            val params = MRGServiceParams.init("tracking-app", "secret", MRGSPlatform.ANDROID)
            MRGService.service(RuntimeEnvironment.getApplication(), params, emptyList(), null)
            awaitSdkBackground()
        }
        return standIn
    }

    /** Waits until the SDK's shared background threads are idle (a start's id fetches, application runs), running the main looper. */
    fun awaitSdkBackground() {
        val pool = Class.forName("games.my.mrgs.internal.utils.ThreadUtils\$Internal").getDeclaredField("EXECUTOR")
            .apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        waitUntil { pool.activeCount == 0 && pool.queue.isEmpty() }
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The events the server got at an endpoint, in the order sent. */
    fun MRGSServerStandIn.events(endpoint: String): List<JSONObject> = requests().filter { it.path == endpoint }
        .flatMap { request -> request.json().getJSONArray("events").let { a -> (0 until a.length()).map(a::getJSONObject) } }
}
