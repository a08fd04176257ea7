/*
 * Robolectric tests of OpenUDID sharing between apps. MRGSOpenUDIDService answers with the udid
 * stored under openUdid in the open_udid_cache preferences. MRGSOpenUdidClient asks other apps'
 * services, chooses among their answers and has a blocking form. MRGSDevice and OpenUDID store the
 * chosen udid. otherApp registers a service component with the OPEN_UDID intent filter and binds
 * it to a Messenger that echoes the request's what with a udid in its data. The tests idle the
 * main looper so those messages and the callbacks are handled.
 */
package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import games.my.mrgs.MRGSDevice
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenUDIDTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file that the service reads and OpenUDID writes, so tests can seed and check
     * it directly.
     */
    private val prefs = app.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the app's start does: MRGS gets the context, the app its own OPEN_UDID permission. */
    @Before
    fun setUp() {
        MRGServiceImpl.setAppContext(app)
        shadowOf(app).grantPermissions("${app.packageName}.permission.OPEN_UDID")
    }

    /** Another app on the device whose OpenUDID service answers with the given udid. */
    private fun otherApp(packageName: String, udid: String?) {
        val component = ComponentName(packageName, "$packageName.OpenUDIDService")
        val packageManager = shadowOf(app.packageManager)
        // Registering the same package again only rebinds it, so a later call changes that app's
        // answer.
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter("games.my.mrgs.intent.action.OPEN_UDID"))
        val service = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The reply keeps the request's what and puts the udid, which may be null or
                // empty, into its data; replyTo is the client's messenger.
                msg.replyTo.send(Message.obtain(null, msg.what).apply { data = Bundle().apply { putString("udid", udid) } })
            }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, service.binder)
    }

    private fun askClient(): String? {
        var answer: String? = null
        MRGSOpenUdidClient.getClient(app).getOpenUDID(object : MRGSOpenUdidClient.ResultCallback {
            override fun onSuccess(uuid: String?) {
                // The success callback must run on the main thread.
                assertTrue(ThreadUtils.isMainThread())
                answer = uuid
            }

            // Any failure is rethrown so the test fails.
            override fun onFailure(error: Exception) = throw error
        })
        idle()
        // Stays null unless the callback ran while idle() handled the queued messages.
        return answer
    }

    @Test
    fun serviceAnswersTheStoredUdid() {
        prefs.edit().putString("openUdid", "stored-udid").commit()
        // onBind is called directly on a created service instead of going through bindService.
        val binder = Robolectric.buildService(MRGSOpenUDIDService::class.java).create().get().onBind(Intent())
        var reply: Message? = null
        val replyTo = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Message.obtain(msg) copies the reply, because the looper recycles the original
                // once handleMessage returns.
                reply = Message.obtain(msg)
            }
        })
        Messenger(binder).send(Message.obtain(null, MRGSOpenUdidClient.WHAT_OPEN_UDID).apply { this.replyTo = replyTo })
        idle()
        assertEquals(MRGSOpenUdidClient.WHAT_OPEN_UDID, reply!!.what)
        assertEquals("stored-udid", reply!!.data.getString("udid"))
    }

    @Test
    fun clientKeepsTheUdidMostOtherAppsGiveAndSkipsEmptyAnswers() {
        otherApp("com.example.one", "udid-a")
        otherApp("com.example.two", "udid-b")
        otherApp("com.example.three", "udid-b")
        // Two of the three apps give udid-b and one gives udid-a, so udid-b wins.
        assertEquals("udid-b", askClient())

        // The three packages are rebound: the empty and null answers are skipped, so udid-c is
        // chosen although only one app gives it.
        otherApp("com.example.one", "")
        otherApp("com.example.two", null)
        otherApp("com.example.three", "udid-c")
        assertEquals("udid-c", askClient())
    }

    @Test
    fun blockingFormWaitsForTheOtherAppsAnswer() {
        otherApp("com.example.one", "udid-a")
        var answer: String? = null
        // The blocking call runs on its own thread, since it waits for replies that only the main
        // looper, idled here, delivers.
        val caller = thread { answer = MRGSOpenUdidClient.getClient(app).getOpenUDIDBlocking() }
        val deadline = System.currentTimeMillis() + 30_000
        // The loop ends when the thread returns or after 30 000 ms; answer stays null if the
        // thread never returned.
        while (caller.isAlive && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        assertEquals("udid-a", answer)
    }

    @Test
    fun deviceOpenUdidIsTheOtherAppsUdidAndIsKept() {
        otherApp("com.example.one", "shared-udid")
        val answers = ArrayList<String>()
        MRGSDevice.getInstance().getOpenUDID { answers += it }
        idle()
        // The second call is answered with no idling in between, so its udid comes from the kept
        // value.
        MRGSDevice.getInstance().getOpenUDID { answers += it }
        assertEquals(listOf("shared-udid", "shared-udid"), answers)
        assertEquals("shared-udid", prefs.getString("openUdid", null))
    }

    @Test
    fun openUdidGeneratesOneWithoutOtherAppsOrWhenAnonymized() {
        // With no other app, a udid is generated. With anonymization on, the offered shared-udid
        // is ignored and a new one is generated.
        for (anonymized in listOf(false, true)) {
            if (anonymized) otherApp("com.example.one", "shared-udid")
            // Clearing the preferences forces a new udid on each pass instead of reusing the
            // stored one.
            prefs.edit().clear().commit()
            OpenUDID.getInstance().setAnonymizationEnabled(anonymized)
            var answer: String? = null
            OpenUDID.getInstance().getOpenUDID(app) { answer = it }
            idle()
            assertNotNull(answer)
            assertTrue(answer != "shared-udid")
            assertEquals(answer, prefs.getString("openUdid", null))
        }
        // Anonymization is turned off again because the OpenUDID instance outlives this test.
        OpenUDID.getInstance().setAnonymizationEnabled(false)
    }
}
