/*
 * Robolectric tests of MRGSHostChecker.check against real sockets on 127.0.0.1. The hosts are HTTP
 * servers with a chosen status and delay, ports that accept but stay silent or answer plain HTTP,
 * and a port already closed. The check helper blocks the test thread, idling the main looper until
 * the callback records its result and thread, then returns both. tearDown stops every server and
 * socket after each test. The tests cover the ordering of reachable hosts, the best host, the
 * callback thread and the error code of each unreachable host.
 */
package games.my.mrgs.internal.hostchecker

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import games.my.mrgs.MRGSHostChecker
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MRGSHostCheckerTest {
    private val servers = ArrayList<HttpServer>()
    private val sockets = ArrayList<ServerSocket>()

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        sockets.forEach { it.close() }
    }

    private fun server(status: Int, delayMs: Long): String {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            Thread.sleep(delayMs)
            // A length of -1 means the response has no body, so only the status and delay matter.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}/"
    }

    /** A port that accepts connections and never answers, or answers plain HTTP at once. */
    private fun rawPort(answer: String?): Int {
        val socket = ServerSocket(0).also { sockets += it }
        // With an answer, a daemon thread writes it to each accepted connection and closes that
        // connection; the loop ends when close in tearDown makes accept throw, which runCatching
        // swallows. With null, connections are only queued and never get a reply.
        if (answer != null) thread(isDaemon = true) {
            runCatching { while (true) socket.accept().use { it.getOutputStream().write(answer.toByteArray()) } }
        }
        return socket.localPort
    }

    /**
     * The socket is closed as soon as its port is read, so connecting to that port is refused.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    private fun check(hosts: List<String>, config: MRGSHostChecker.HostCheckConfig): Pair<MRGSHostChecker.HostCheckResult, Thread> {
        var result: Pair<MRGSHostChecker.HostCheckResult, Thread>? = null
        // The callback also stores its own thread, so the test can check that results arrive on
        // the main thread.
        MRGSHostChecker.getInstance().check(hosts, config) { result = it to Thread.currentThread() }
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // After 30 000 ms without a callback, result!! throws NullPointerException.
        return result!!
    }

    @Test
    fun checkSortsReachableHostsByTimeAndReportsTheOthersOnTheMainThread() {
        // A 404 still counts as reachable; slow answers after 300 ms, so fast, which answers at
        // once, is sorted first.
        val slow = server(404, 300)
        val fast = server(200, 0)
        val refused = "http://127.0.0.1:${closedPort()}/"
        val (result, callbackThread) = check(listOf(slow, "not a url", refused, fast), MRGSHostChecker.HostCheckConfig.newBuilder().build())

        assertSame(Looper.getMainLooper().thread, callbackThread)
        assertEquals(listOf(fast, slow), result.hosts.map { it.host })
        assertEquals(listOf(200, 404), result.hosts.map { it.httpStatusCode })
        assertEquals(fast, result.bestHost!!.host)
        // Unreachable hosts keep their input order: -1 for the unparsable "not a url" and -4 for
        // the refused connection.
        assertEquals(listOf("not a url" to -1, refused to -4), result.unreachableHosts.map { it.host to it.error.errorCode })
    }

    @Test
    fun errorCodesTellTimeoutsAndTlsFailuresApartAfterRetries() {
        val silent = "http://127.0.0.1:${rawPort(null)}/"
        // An https address on a port that answers plain HTTP makes the TLS handshake fail.
        val plainHttpAsTls = "https://127.0.0.1:${rawPort("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")}/"
        // One retry 10 ms later and a 200 ms read timeout keep the silent host's attempts short.
        val config = MRGSHostChecker.HostCheckConfig.newBuilder()
            .setRetryCount(1).setRetryDelayMs(10).setReadTimeoutMs(200).build()
        val (result, _) = check(listOf(silent, plainHttpAsTls), config)

        assertEquals(emptyList<String>(), result.hosts.map { it.host })
        // The silent port gives -3 and the plain-HTTP port -5, and neither is listed in hosts.
        assertEquals(listOf(silent to -3, plainHttpAsTls to -5), result.unreachableHosts.map { it.host to it.error.errorCode })
    }
}
