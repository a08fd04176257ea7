/*
 * Pins the rules for choosing an agreement file and a localization, and checks show reasons
 * computed from compliance info on the server shared with MRGSGDPRTest. Agreement wraps a
 * ComplianceInfo built from raw JSON, so each case states only the flags it needs. Tests change
 * the default Locale freely and rely on the @After hook to restore it.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason.INITIAL
import games.my.mrgs.gdpr.MRGSGDPRShowReason.NONE
import games.my.mrgs.gdpr.MRGSGDPRShowReason.PUBLISHER_UPDATE
import games.my.mrgs.gdpr.MRGSGDPRShowReason.VERSION_UPDATE
import android.app.Activity
import android.os.Looper
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.internal.MRGServiceImpl
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GdprRulesTest {
    /**
     * The locale is captured when the instance is built, before any test changes it.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun agreement(json: String) = Agreement(ComplianceInfo(JSONObject(json)))

    @Test
    fun fileIsChosenByReasonRegulationAndAdvertising() {
        val gdpr = agreement("""{"showGDPR":1}""")
        val pipa = agreement("""{"showPIPA":1,"showGDPR":1}""")
        val plain = MRGSGDPRShowParams()
        val ads = MRGSGDPRShowParams().apply { withAdvertising(true) }
        // The last argument says whether advertising was accepted before; it only changes the
        // choice for updates.
        assertEquals("mrgsgdpr.html", findSuitableAgreementFile(plain, INITIAL, gdpr, false))
        assertEquals("mrgsgdpr_advertising.html", findSuitableAgreementFile(ads, INITIAL, gdpr, false))
        // PIPA's initial file is the advertising one even when the params do not ask for
        // advertising.
        assertEquals("mrgspipa_advertising.html", findSuitableAgreementFile(plain, INITIAL, pipa, false))
        assertEquals("mrgsgdpr_update.html", findSuitableAgreementFile(plain, VERSION_UPDATE, gdpr, false))
        assertEquals("mrgsgdpr_update_advertising.html", findSuitableAgreementFile(ads, VERSION_UPDATE, gdpr, false))
        // advertising once accepted is not asked again in an update
        assertEquals("mrgsgdpr_update.html", findSuitableAgreementFile(ads, VERSION_UPDATE, gdpr, true))
        // A publisher update has one file whatever the regulation or advertising setting.
        assertEquals("mrgsgdpr_publisher_update.html", findSuitableAgreementFile(ads, PUBLISHER_UPDATE, pipa, false))
        // NONE needs no agreement, so no file is chosen.
        assertNull(findSuitableAgreementFile(ads, NONE, gdpr, false))
        // the game's own files win, PIPA's only for PIPA
        val own = MRGSGDPRShowParams().apply {
            setInitialAgreementFile("a.html"); setUpdateAgreementFile("u.html")
            setPublisherUpdateFile("p.html"); setPipaInitialAgreementFile("k.html")
        }
        assertEquals("a.html", findSuitableAgreementFile(own, INITIAL, gdpr, false))
        // The game's own PIPA file is used only under PIPA, while its update file serves both
        // regulations.
        assertEquals("k.html", findSuitableAgreementFile(own, INITIAL, pipa, false))
        assertEquals("u.html", findSuitableAgreementFile(own, VERSION_UPDATE, pipa, false))
        assertEquals("p.html", findSuitableAgreementFile(own, PUBLISHER_UPDATE, gdpr, false))
    }

    @Test
    fun localizationMatchesLocaleThenLanguageThenEnglish() {
        val all = listOf("en", "de", "pt-BR", "pt").map { MRGSGDPRLocalization.Builder().setLanguage(it).build() }
        fun match(locale: Locale, list: List<MRGSGDPRLocalization> = all): String? {
            Locale.setDefault(locale)
            return findSuitableLocalization(list)?.language
        }
        // A full locale match wins, and the language comes back in lower case, so pt-BR is
        // reported as pt-br.
        assertEquals("pt-br", match(Locale("pt", "BR")))
        // With no pt-PT entry, the bare language pt matches.
        assertEquals("pt", match(Locale("pt", "PT")))
        assertEquals("de", match(Locale.GERMANY))
        // With no match, English is the fallback; without English in the list the result is null.
        assertEquals("en", match(Locale.JAPAN))
        assertNull(match(Locale.JAPAN, all.drop(1)))
    }

    @Test
    fun showReasonFollowsComplianceAndWhatWasAccepted() {
        val server = games.my.mrgs.gdpr.MRGSGDPRTest.server.useAsMRGSHost()
        val app = RuntimeEnvironment.getApplication()
        MRGServiceImpl.setAppContext(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = app.getSharedPreferences("mrgsgdpr", 0)
        // Unlike the wait in MRGSGDPRTest, this one returns silently at the deadline, and the !!
        // below then fails instead.
        fun idleUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
        fun answer(projectId: String, onlyEU: Boolean = true, accept: Boolean = false): Pair<MRGSGDPRShowReason, MRGSGDPRAgreement?> {
            // Each call builds a new GDPR with its own project and onlyEU setting; the
            // preferences, and so any acceptance, carry over between calls.
            val gdpr = GDPR().apply { setup(app, projectId, "secret"); onlyEU(onlyEU) }
            // the setup's own fetch is in before the question is asked
            val city = JSONObject(server.data("complianceInfo")).getJSONObject("projects").getJSONObject(projectId).getString("city")
            // Each project has its own city in the server data, so waiting for that city proves
            // the stored compliance belongs to this project and not the previous call's.
            idleUntil { prefs.getString("latest_compliance", "")!!.contains(city) }
            var answer: Pair<MRGSGDPRShowReason, MRGSGDPRAgreement?>? = null
            gdpr.shouldShowAgreement(activity) { reason, agreement -> answer = reason to agreement }
            idleUntil { answer != null }
            // Acceptance happens after the answer, so it affects only the following calls.
            if (accept) gdpr.onAgreementAccepted(app, false)
            return answer!!
        }
        // us-game answers NONE while only the EU counts, and INITIAL once onlyEU is false.
        assertEquals(NONE, answer("us-game").first)
        assertEquals(INITIAL, answer("us-game", onlyEU = false).first)
        answer("kr-game").let { assertEquals(INITIAL to MRGSGDPRRegulation.PIPA, it.first to it.second!!.regulation) }
        // The first eu-game answer is INITIAL and is accepted, so the next eu-game answer is NONE.
        assertEquals(INITIAL, answer("eu-game", accept = true).first)
        assertEquals(NONE, answer("eu-game").first)
        // After version 1 was accepted, a project with version 2 answers VERSION_UPDATE, and one
        // with a new publisher answers PUBLISHER_UPDATE carrying the publisher's name.
        answer("eu-game-v2").let { assertEquals(VERSION_UPDATE to 2, it.first to it.second!!.version) }
        answer("eu-game-new-publisher").let { assertEquals(PUBLISHER_UPDATE to "North Star Games", it.first to it.second!!.publisher) }
    }
}
