/*
 * Launches the app once and prints the loaded URL or the dialog's message, reusing
 * MainActivityTest helpers; it calls stop itself because JUnit runs no @After on that borrowed
 * instance.
 */
package obbetor.jy.hch5.mi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() = with(MainActivityTest()) {
        val web = shadowOf(web(launch()))
        await { web.lastLoadedUrl != null || ShadowDialog.getLatestDialog() != null }
        println(web.lastLoadedUrl?.let { "MainActivity loads $it" } ?: "MainActivity shows " + dialog().message())
        stop()
    }
}
