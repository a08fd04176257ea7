/*
 * Checks that CountryStoreProvider, once initialized for ANDROID, asks Play Billing for the
 * country code and hands back the library's failure as a failed Result when no Play Store is
 * present. It also checks that asking for AMAZON fails with NoSupportedStoreException.
 */
package games.my.mrgs.internal.store

import games.my.mrgs.MRGSPlatform
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CountryStoreProviderTest {

    @Test
    fun countryCodeComesOnlyFromAStoreOfThePlatformThatCanAnswer() = runBlocking {
        // Must run before requestCountryCode; it sets the platform that the call without arguments
        // uses.
        CountryStoreProvider.initialize(RuntimeEnvironment.getApplication(), MRGSPlatform.ANDROID)

        // Play Billing finds no Play Store here: the request fails with its answer, nothing is made up
        val google = CountryStoreProvider.requestCountryCode()
        // The assertion's message is the exception's text, so a failure shows what came back
        // instead.
        assertTrue(google.exceptionOrNull().toString(), google.exceptionOrNull()?.message!!.contains("billing"))

        // Naming a platform overrides the one set by initialize.
        val amazon = CountryStoreProvider.requestCountryCode(MRGSPlatform.AMAZON)
        assertTrue(amazon.exceptionOrNull() is NoSupportedStoreException)
    }
}
