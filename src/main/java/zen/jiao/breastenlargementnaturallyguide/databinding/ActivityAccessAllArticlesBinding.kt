/*
 * Inflates the paywall layout and finds its price text, continue button and close button once, at
 * construction. The private constructor leaves inflate as the only way to get a binding, and an id
 * absent from the layout fails there.
 */
package zen.jiao.breastenlargementnaturallyguide.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import zen.jiao.breastenlargementnaturallyguide.R

/** View binding of activity_access_all_articles.xml, written by hand as no Gradle plugin generates it here. */
class ActivityAccessAllArticlesBinding private constructor(val root: View) {
    val txtPaymentPrice: TextView = root.findViewById(R.id.txtPaymentPrice)
    val btnContinue: Button = root.findViewById(R.id.btnContinue)
    val btnClose: Button = root.findViewById(R.id.btnClose)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityAccessAllArticlesBinding(inflater.inflate(R.layout.activity_access_all_articles, null, false))
    }
}
