/*
 * Drives MainActivity's bottom navigation through every tab and back to the first, checking which
 * fragment class sits in the container. It then opens the More popup, picks About and Rate us, and
 * checks each started intent.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun tabsSwitchAndMoreMenuOpensAboutAndStorePage() {
        val activity = launchMainActivity("main-screen").get()
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass
        assertEquals(Tab1Fragment::class.java, shown())
        // Ending on tab1 checks that going back to an earlier tab still swaps the fragment.
        for ((item, fragment) in listOf(
            R.id.bottom_navigation_tab2 to Tab2Fragment::class.java,
            R.id.bottom_navigation_tab3 to Tab3Fragment::class.java,
            R.id.bottom_navigation_tab4 to Tab4Fragment::class.java,
            R.id.bottom_navigation_tab1 to Tab1Fragment::class.java,
        )) {
            activity.findViewById<View>(item).performClick()
            // idle runs the queued main-looper work, such as a fragment transaction the click
            // committed, before the check.
            idle()
            assertEquals(fragment, shown())
        }

        shadowOf(activity).clearNextStartedActivities() // the notification permission's request
        fun choose(menuItem: Int): Intent {
            activity.findViewById<View>(R.id.btnMore).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // Robolectric does not show the popup as a real view, so the item is chosen by calling
            // the listener the activity set on it.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(menuItem))
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(AboutActivity::class.java.name, choose(R.id.menuAbout).component!!.className)
        val store = choose(R.id.menuRateUs)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=${activity.packageName}", store.dataString)
    }
}
