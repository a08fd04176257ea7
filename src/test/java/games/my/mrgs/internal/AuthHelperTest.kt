/*
 * Robolectric tests for two sign-in helpers. One starts AuthHelperForegroundService through its
 * static start and builds the service from the intent the shadow application recorded. It then
 * checks the foreground notification and its channel before stopping the service. The other checks
 * that launchCustomTab starts an activity for the given address in the given browser package.
 */
package games.my.mrgs.internal

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun signInShowsAnOngoingNotificationUntilStopped() {
        AuthHelperForegroundService.start(activity)
        // Under Robolectric, start only records the intent and does not create the service, so the
        // service is built from that same intent and the started command matches what start sent.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AuthHelperForegroundService::class.java, intent).create().startCommand(0, 1)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("mrgs_auth_session", notification.channelId)
        // FLAG_ONGOING_EVENT is one bit of flags, so it is masked out rather than compared with
        // the whole value.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("mrgs_auth_session") != null)
        AuthHelperForegroundService.stopIfRun(activity)
        // stopIfRun must stop the same component that start started.
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
    }

    @Test
    fun customTabOpensTheAddressInTheChosenBrowser() {
        val uri = Uri.parse("https://account.example.org/login")
        assertTrue(launchCustomTab(activity, uri, "com.android.chrome"))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(uri, started.data)
        assertEquals("com.android.chrome", started.`package`)
    }
}
