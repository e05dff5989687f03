/*
 * Inflates the main layout and holds its bottom navigation bar and More button, found once when
 * the binding is built. Each inflate call makes a new, unattached view tree for the activity to
 * set as its content.
 */
package zen.jiao.breastenlargementnaturallyguide.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import zen.jiao.breastenlargementnaturallyguide.R

/** View binding of activity_main.xml, written by hand as no Gradle plugin generates it here. */
class ActivityMainBinding private constructor(val root: View) {
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottomNavigation)
    val btnMore: Button = root.findViewById(R.id.btnMore)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
