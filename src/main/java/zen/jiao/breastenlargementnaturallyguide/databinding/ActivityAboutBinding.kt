/*
 * Inflates activity_about with no parent and finds its version text and three buttons once, in the
 * constructor. A view missing from the layout fails there, at inflate time, because Kotlin
 * null-checks each lookup.
 */
package zen.jiao.breastenlargementnaturallyguide.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import zen.jiao.breastenlargementnaturallyguide.R

/** View binding of activity_about.xml, written by hand as no Gradle plugin generates it here. */
class ActivityAboutBinding private constructor(val root: View) {
    val txtVersion: TextView = root.findViewById(R.id.txtVersion)
    val btnClose: Button = root.findViewById(R.id.btnClose)
    val btnTermsOfService: Button = root.findViewById(R.id.btnTermsOfService)
    val btnPrivacyPolicy: Button = root.findViewById(R.id.btnPrivacyPolicy)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityAboutBinding(inflater.inflate(R.layout.activity_about, null, false))
    }
}
