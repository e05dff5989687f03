/*
 * Starts AboutActivity as the More menu does and checks that the version line reads the app name
 * plus 1.0. It clicks each policy button and expects a Custom Tab view intent for the matching
 * page with the light toolbar colour. Finally it checks that Close finishes the activity.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun showsVersionOpensPoliciesAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java) // as the More menu starts it
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("${about.getString(R.string.app_name)} 1.0", about.findViewById<TextView>(R.id.txtVersion).text.toString())

        for ((button, page) in listOf(R.id.btnTermsOfService to "terms-of-service", R.id.btnPrivacyPolicy to "privacy-policy")) {
            about.findViewById<View>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // tab its own click started.
            val tab = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, tab.action)
            assertEquals("https://publisher.example/breast-enlargement-naturally-guide/$page.htm", tab.dataString)
            val colors = CustomTabsIntent.getColorSchemeParams(tab, CustomTabsIntent.COLOR_SCHEME_LIGHT)
            assertEquals(about.getColor(R.color.colorFruitSalad), colors.toolbarColor)
        }
        about.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(about.isFinishing)
    }
}
