/*
 * Robolectric tests of SDK start-up and its parts: the manifest init provider and lifecycle
 * watcher, the mediation adapter's initialize and setters, app key validation messages, identifier
 * lookup through IdProviderRegistry, and handing the core to an added module. Every test starts
 * with the singleton marked not initialized. logged returns the messages ShadowLog captured for
 * one tag at one priority.
 */
package com.braviria.internal

import android.content.ContextWrapper
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.app.Activity
import com.braviria.Braviria
import com.braviria.internal.identifier.IdProvider
import com.braviria.internal.identifier.IdProviderRegistry
import com.braviria.internal.mediation.MediationAdapter
import com.braviria.internal.modules.AptModule
import com.braviria.internal.modules.Core
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BraviriaSdkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun notStarted() {
        // Braviria is a singleton, so its flag is cleared before each test to make every test
        // start from a not-initialized SDK.
        Braviria.getInstance().isInitialized = false
    }

    private fun logged(tag: String, level: Int) = ShadowLog.getLogsForTag(tag).filter { it.type == level }.map { it.msg }

    @Test
    fun providerFromTheManifestStartsTheLifecycleWatcher() {
        // Robolectric creates a manifest provider on first use of its authority
        app.contentResolver.getType(Uri.parse("content://games.alternativa.projectv.test.braviriainitprovider"))
        // Once the provider has started the watcher, a freshly set-up activity is reported as
        // currentActivity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, LifecycleWatcher.currentActivity)

        // A provider attached directly with a ContextWrapper around the app logs that it couldn't
        // start the watcher, and its onCreate returns false.
        val provider = BraviriaInitProvider()
        provider.attachInfo(ContextWrapper(app), ProviderInfo())
        assertEquals(
            listOf("Starting lifecycle watcher was failed, cause application is null."),
            logged("Braviria", Log.WARN)
        )
        assertFalse(provider.onCreate())
    }

    @Test
    fun adapterStartsTheSdkAndActsOnItsState() {
        val adapter = MediationAdapter.newAdapter()
        var activated = 0
        // Counting the activator's calls shows it runs exactly once during initialize.
        adapter.setImpressionListeningActivator { activated++ }
        adapter.enableDebug(true)
        adapter.initialize(app, "v01p01X42")

        val sdk = Braviria.getInstance()
        assertTrue(adapter.isInitialized && sdk.isInitialized)
        assertEquals(1, activated)
        assertEquals(Braviria.VERSION, adapter.version)
        adapter.setConsent(true)
        adapter.setDoNotSell(false)
        adapter.setAgeRestrictedUser(true)
        adapter.setConsentString("CONSENT")
        assertEquals(listOf(true, false, true, "CONSENT"), listOf(sdk.consent, sdk.doNotSell, sdk.ageRestrictedUser, sdk.consentString))
        // With debug on, adapter errors are logged under Braviria-ADAPTER and revenue under
        // Braviria-EVENT, with the params map in its toString form.
        adapter.log("mediation failed", IllegalStateException("x"))
        adapter.trackRevenue("impression", 0.5, mapOf("network" to "n1"))
        assertEquals(listOf("mediation failed"), logged("Braviria-ADAPTER", Log.ERROR))
        assertEquals(listOf("impression: revenue 0.5, params {network=n1}"), logged("Braviria-EVENT", Log.INFO))

        // With debug off, tracking revenue adds no event log line, so the count stays at one.
        adapter.enableDebug(false)
        adapter.trackRevenue("impression", 1.0, emptyMap())
        assertEquals(1, logged("Braviria-EVENT", Log.INFO).size)
    }

    @Test
    fun appKeyValidation() {
        // Each bad key must make initialize throw MessageException with exactly the paired
        // message; fail(key) names any key that got through.
        for ((key, message) in listOf(
            "" to "App key cannot be empty.",
            "v01p01X4" to "App key has invalid length",
            "v02p01X42" to "Invalid version or platform in AppKey: v02p01X42",
            "v01p02X42" to "Invalid version or platform in AppKey: v01p02X42",
            "v01p01X4a" to "Couldn't check sum for app key: v01p01X4a",
        )) {
            try {
                MediationAdapter.newAdapter().initialize(app, key)
                fail(key)
            } catch (e: MessageException) {
                assertEquals(message, e.message)
            }
        }
        // A further key passes validateAppKey directly without throwing.
        AppKeyValidator.validateAppKey("v01p01ABC99")
    }

    @Test
    fun identifiersAnswerThroughTheRegistry() {
        // The advertising id, the limit-ad-tracking flag and an OpenUDID in its preferences are
        // seeded before initialize builds the registry.
        Settings.Secure.putString(app.contentResolver, "advertising_id", "afid-1")
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 1)
        app.getSharedPreferences("open_udid_cache", 0).edit().putString("openUdid", "udid-1").commit()
        MediationAdapter.newAdapter().initialize(app, "v01p01X42")
        val registry = Braviria.getInstance().idProviderRegistry!!

        runBlocking {
            // No Play services on this host: GAID and ASID take their unavailable path
            for (type in listOf(IdType.GAID, IdType.ASID)) {
                assertFalse(registry.isAvailable(type))
                assertNull(registry.requestId(type))
                assertNull(registry.getLastId(type))
            }
            assertNull(registry.getLastId(IdType.AFID))
            // AFID has no last id until it is requested. The request returns the seeded id with
            // the flag value 1 read as true, and after that getLastId returns the id.
            assertEquals(IdProvider.IdInfo("afid-1", true), registry.requestId(IdType.AFID))
            assertEquals("afid-1", registry.getLastId(IdType.AFID))
            assertTrue(registry.isAvailable(IdType.OPEN_UDID))
            // OPEN_UDID comes from the seeded preferences and reports limit tracking as false.
            assertEquals(IdProvider.IdInfo("udid-1", false), registry.requestId(IdType.OPEN_UDID))
        }
        // A registry with no providers answers unavailable and null for every query instead of
        // throwing.
        val empty = IdProviderRegistry(LinkedHashMap())
        assertFalse(empty.isAvailable(IdType.GAID))
        assertNull(empty.getLastId(IdType.GAID))
        assertNull(runBlocking { empty.requestId(IdType.GAID) })
    }

    @Test
    fun moduleGetsTheSdkCore() {
        val module = object : AptModule {
            var core: Core? = null
            override val name = "test"
            override val versionName = "1.0"
            override val versionCode = "1"
            override fun init(core: Core) {
                this.core = core
                // The warning reaches the Braviria-MODULE tag as "[net] timeout", with the
                // category in brackets before the message.
                core.logger.warning("net") { "timeout" }
                // A module can register an identifier provider by type name. Afterwards the
                // registry answers GAID from it, although GAID is unavailable here otherwise.
                core.registerIdentifierProvider("GAID", object : IdProvider {
                    override val isLimitAdTracking = false
                    override val idLast = "module-id"
                    override val isAvailable = true
                    override suspend fun getOrRequest() = IdProvider.IdInfo("module-id", false)
                })
            }
        }
        MediationAdapter.newAdapter().initialize(app, "v01p01X42")
        // addModule after initialize calls init right away with the core, whose context is the
        // application.
        Braviria.getInstance().addModule(module)

        assertSame(app, module.core!!.context)
        assertEquals(listOf("[net] timeout"), logged("Braviria-MODULE", Log.WARN))
        val registry = Braviria.getInstance().idProviderRegistry!!
        assertTrue(registry.isAvailable(IdType.GAID))
        assertEquals("module-id", registry.getLastId(IdType.GAID))
    }
}
