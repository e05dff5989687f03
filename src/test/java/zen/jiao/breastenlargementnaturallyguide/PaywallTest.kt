/*
 * Covers the paywall reached from the locked second tab. It checks the price line and that
 * cancelled and pending billing outcomes change nothing. A completed purchase must write the
 * subscription, post the payment form to the mailer, set the preference and unlock the article.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    /** MainActivity's locked second tab, its button, and the paywall it opens in front of MainActivity. */
    private fun openPaywall(androidId: String): Pair<ActivityController<MainActivity>, AccessAllArticlesActivity> {
        val controller = launchMainActivity(androidId)
        val main = controller.get()
        main.findViewById<View>(R.id.bottom_navigation_tab2).performClick()
        idle()
        // GONE proves the tab is locked: launchMainActivity seeds no subscription, so the paid tab
        // hides its text.
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtArticle).visibility)
        shadowOf(main).clearNextStartedActivities() // the notification permission's request
        main.findViewById<View>(R.id.btnAccessAllArticles).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AccessAllArticlesActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities without launching them, so the paywall is built
        // from the captured intent. Pausing MainActivity first lets the test resume it later and
        // run ArticleFragment.onResume again.
        return controller.pause() to Robolectric.buildActivity(AccessAllArticlesActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun paywallShowsPriceAndUnpaidFlowsChangeNothing() {
        val (controller, paywall) = openPaywall("unpaid")
        val price = paywall.findViewById<TextView>(R.id.txtPaymentPrice).text.toString()
        // Expects the layout string with its ??? placeholder replaced by the stub's fixed price.
        assertEquals(paywall.getString(R.string.payment_price).replace("???", BillingClient.PRICE), price)

        // No purchase state is set, so the stub answers USER_CANCELED and the cancelled toast
        // follows.
        paywall.findViewById<View>(R.id.btnContinue).performClick()
        idle()
        assertEquals(paywall.getString(R.string.payment_cancelled), ShadowToast.getTextOfLatestToast())
        // A pending purchase is not paid, so it must end in the error toast with the paywall still
        // open.
        BillingClient.setNextFlowPurchaseState(Purchase.PurchaseState.PENDING)
        paywall.findViewById<View>(R.id.btnContinue).performClick()
        idle()
        assertEquals(paywall.getString(R.string.payment_error), ShadowToast.getTextOfLatestToast())
        assertFalse(paywall.isFinishing)
        assertEquals(null, readDatabase("users/unpaid/subscription"))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(paywall).getBoolean("SubscriptionStatus", false))
    }

    @Test
    fun purchaseSubscribesReportsAndUnlocksArticles() {
        val (controller, paywall) = openPaywall("buyer")
        BillingClient.setNextFlowPurchaseState(Purchase.PurchaseState.PURCHASED)
        paywall.findViewById<View>(R.id.btnContinue).performClick()
        // The mailer request comes from another thread, so it is polled for rather than expected
        // after one idle.
        waitFor { LocalServer.received.any { it.startsWith("POST") } }

        assertTrue(paywall.isFinishing)
        assertEquals("yes", readDatabase("users/buyer/subscription"))
        assertTrue(readDatabase("users/buyer/subscriptionDate") is String)
        // Splits the url-encoded body into decoded pairs. For example, city=New+York&zip=1 gives
        // city to New York and zip to 1. Empty pieces, such as one after a trailing &, are
        // dropped.
        val form = LocalServer.received.first { it.startsWith("POST") }.removePrefix("POST ").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        assertEquals(
            setOf("country", "appVersion", "city", "region", "zip", "continent", "timezone", "currency", "androidID",
                "handset", "osVersion", "ip", "isp"),
            form.keys,
        )
        assertEquals("buyer", form["androidID"])
        assertEquals("1.0", form["appVersion"])
        assertTrue(PreferenceManager.getDefaultSharedPreferences(paywall).getBoolean("SubscriptionStatus", false))
        // resume runs ArticleFragment.onResume, which rereads the preference and shows the text.
        val main = controller.resume().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtArticle).visibility)
    }
}
