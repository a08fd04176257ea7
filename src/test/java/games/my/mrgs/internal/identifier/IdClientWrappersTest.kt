/*
 * Robolectric tests of the advertising and vendor id wrappers. They check which IdClient init
 * installs for each platform and with anonymization, and how the installed clients behave with
 * neither Play services nor HMS present. They also check how AmazonAdvertisingIdClient reads its
 * id from secure settings. chosen reads the wrapper's private client field by reflection. fetch
 * runs getInfo on its own thread while the test idles the main looper.
 */
package games.my.mrgs.internal.identifier

import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdClientWrappersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MRGServiceImpl.setAppContext(context)

    /**
     * Returns the class of the object held in the named private field; the !! throws if the field
     * is null.
     */
    private fun chosen(wrapper: IdClient, field: String): Class<*> =
        wrapper.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(wrapper)!!.javaClass

    /** Past the App Set client's own 15 s limit: a fetch that an earlier test class left waiting holds the client's lock. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets tasks that the fetches posted there run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** getInfo off the main thread, which Play services' calls need free. */
    private fun fetch(client: IdClient): Result<IdClient.Info> {
        // runCatching turns a thrown exception into a failed Result, so tests can check its type.
        val future = Executors.newSingleThreadExecutor().submit<Result<IdClient.Info>> { runCatching { client.getInfo(context) } }
        idleUntil { future.isDone }
        return future.get()
    }

    @Test
    fun initPicksTheClientForThePlatformAndNoneWhenAnonymized() {
        // Expected advertising client per platform; platforms not listed here are not checked.
        val advertising = mapOf(
            MRGSPlatform.ANDROID to GoogleAdvertisingIdClient::class.java,
            MRGSPlatform.AMAZON to GoogleAdvertisingIdClient::class.java,
            MRGSPlatform.HUAWEI to HuaweiAdvertisingIdClient::class.java,
            MRGSPlatform.FACEBOOK_CLOUD to NoneIdClient::class.java
        )
        val vendor = mapOf(
            MRGSPlatform.ANDROID to GoogleVendorIdClient::class.java,
            MRGSPlatform.HUAWEI to HuaweiVendorIdClient::class.java,
            MRGSPlatform.AMAZON to NoneIdClient::class.java
        )
        for ((platform, client) in advertising) {
            AdvertisingIdClientWrapper.init(platform, false)
            // The platform name is the assertion message, so a failure shows which platform chose
            // wrongly.
            assertEquals(platform.name, client, chosen(AdvertisingIdClientWrapper.getClient(), "advertisingIdClient"))
            AdvertisingIdClientWrapper.init(platform, true)
            // With anonymization on, each listed platform gets NoneIdClient.
            assertEquals(NoneIdClient::class.java, chosen(AdvertisingIdClientWrapper.getClient(), "advertisingIdClient"))
        }
        for ((platform, client) in vendor) {
            VendorIdClientWrapper.init(platform, false)
            assertEquals(platform.name, client, chosen(VendorIdClientWrapper.getClient(), "vendorIdClient"))
            VendorIdClientWrapper.init(platform, true)
            assertEquals(NoneIdClient::class.java, chosen(VendorIdClientWrapper.getClient(), "vendorIdClient"))
        }
    }

    @Test
    fun initFetchesInTheBackgroundAndTakesTheUnavailablePathsWithoutPlayServicesOrHms() {
        AdvertisingIdClientWrapper.init(MRGSPlatform.ANDROID, false)
        VendorIdClientWrapper.init(MRGSPlatform.ANDROID, false)
        // These objects are used again after init with HUAWEI, so their later answers come from
        // whatever client that init installed.
        val vendor = VendorIdClientWrapper.getClient()
        val advertising = AdvertisingIdClientWrapper.getClient()
        // Without Play services App Set falls back to an app-scoped id; the advertising id is missing.
        idleUntil { vendor.hasId() }
        // A later getInfo returns the same id that init's background fetch stored.
        assertEquals(vendor.id, fetch(vendor).getOrThrow().id)
        assertFalse(advertising.isAvailable(context))
        // Without Play services, the advertising fetch fails with
        // GooglePlayServicesNotAvailableException and no id is held.
        assertTrue(fetch(advertising).exceptionOrNull() is GooglePlayServicesNotAvailableException)
        assertNull(advertising.id)

        AdvertisingIdClientWrapper.init(MRGSPlatform.HUAWEI, false)
        VendorIdClientWrapper.init(MRGSPlatform.HUAWEI, false)
        // After HUAWEI init, both objects report unavailable, fail their fetch and hold no id.
        for (wrapper in listOf(advertising, vendor)) {
            assertFalse(wrapper.isAvailable(context))
            assertTrue(fetch(wrapper).isFailure)
            assertNull(wrapper.id)
            assertFalse(wrapper.hasId())
        }
    }

    @Test
    fun amazonClientReadsTheAdvertisingSettings() {
        val resolver = context.contentResolver
        try {
            // Before the secure settings exist, getInfo throws SettingNotFoundException, which the
            // empty catch takes as the expected path.
            AmazonAdvertisingIdClient.getInfo(context)
            fail("no settings, no id")
        } catch (expected: Settings.SettingNotFoundException) {
        }
        // The client reads advertising_id and limit_ad_tracking from Settings.Secure; a limit of 1
        // gives isLimitAdTrackingEnabled true.
        Settings.Secure.putString(resolver, "advertising_id", "amazon-ad-id")
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1)

        assertTrue(AmazonAdvertisingIdClient.isAvailable(context))
        val info = AmazonAdvertisingIdClient.getInfo(context)
        assertEquals("amazon-ad-id", info.id)
        assertTrue(info.isLimitAdTrackingEnabled)
        // getInfo also leaves the id in the client's id property.
        assertEquals("amazon-ad-id", AmazonAdvertisingIdClient.id)
    }
}
