/*
 * Checks under Robolectric that the application starts from the manifest with its package name,
 * its own strings and strings merged in from appcompat.
 */
package games.alternativa.projectv.test

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsFromTheManifestWithItsResources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(BuildConfig.APPLICATION_ID, app.packageName)
        assertEquals("Project V", app.getString(R.string.app_name))
        assertEquals("Navigate home", app.getString(androidx.appcompat.R.string.abc_action_bar_home_description))
    }
}
