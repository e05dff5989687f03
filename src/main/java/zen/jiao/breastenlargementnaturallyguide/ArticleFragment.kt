/*
 * Shows one article per bottom-navigation tab. Each Tab class passes its title and article string
 * resources and whether the article is paid. onViewCreated fills in the texts and points the
 * unlock button at AccessAllArticlesActivity. onResume then decides whether the text or the button
 * is visible.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/** One article; a paid one shows its text only while the preference SubscriptionStatus is true. */
open class ArticleFragment(private val title: Int, private val article: Int, private val paid: Boolean) :
    Fragment(R.layout.fragment_article) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtTitle).setText(title)
        view.findViewById<TextView>(R.id.txtArticle).setText(article)
        view.findViewById<View>(R.id.btnAccessAllArticles).setOnClickListener {
            startActivity(Intent(requireContext(), AccessAllArticlesActivity::class.java))
        }
    }

    /**
     * The lock is checked on every resume, not once at creation, so coming back from the paywall
     * after a purchase shows the text at once. A missing preference counts as unpaid.
     */
    override fun onResume() {
        super.onResume()
        val locked = paid && !PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("SubscriptionStatus", false)
        requireView().findViewById<View>(R.id.txtArticle).isVisible = !locked
        requireView().findViewById<View>(R.id.btnAccessAllArticles).isVisible = locked
    }
}

/**
 * Only this first tab is free; the other three are paid.
 */
class Tab1Fragment : ArticleFragment(R.string.tab1_title, R.string.tab1_article, false)
class Tab2Fragment : ArticleFragment(R.string.tab2_title, R.string.tab2_article, true)
class Tab3Fragment : ArticleFragment(R.string.tab3_title, R.string.tab3_article, true)
class Tab4Fragment : ArticleFragment(R.string.tab4_title, R.string.tab4_article, true)
