/*
 * Shows the about screen with the app name and version, and opens the terms-of-service and
 * privacy-policy pages in a Custom Tab colored with colorFruitSalad. The back gesture and the
 * close button both route through backPress, so either path behaves the same. Each link listener
 * builds a fresh Custom Tabs intent on every click, and nothing is kept between clicks.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.net.Uri
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import zen.jiao.breastenlargementnaturallyguide.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAboutBinding
    /**
     * Created enabled (true) so the back action always reaches backPress instead of the default
     * handling. It is registered with this activity as lifecycle owner, so it stops receiving
     * events when the activity is destroyed.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Joins the app name and version name with one space, so a name "Guide" and version "1.2"
        // give "Guide 1.2". If the version cannot be read, AppUtils returns an empty string and
        // the text ends in a trailing space.
        binding.txtVersion.text =
            "${resources.getString(R.string.app_name)} ${AppUtils.getAppVersionName(this)}"

        binding.btnClose.setOnClickListener {
            backPress()
        }

        binding.btnTermsOfService.setOnClickListener {
            // Create a URI for the web page that you want to open in the Custom Tab
            val uri =
                Uri.parse("https://publisher.example/breast-enlargement-naturally-guide/terms-of-service.htm")

            // Create a Custom Tabs Intent builder
            val builder = CustomTabsIntent.Builder()

            // Color the navigation bar, toolbar and secondary toolbar
            val params = CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .build()
            // Only the light color scheme is given these colors here.
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)

            // Build a Custom Tabs Intent instance
            builder.setShowTitle(true)
            val customTabsIntent = builder.build()

            // Launch the Custom Tab
            customTabsIntent.launchUrl(this, uri)
        }

        // Same steps as the terms button; only the page opened differs.
        binding.btnPrivacyPolicy.setOnClickListener {
            // Create a URI for the web page that you want to open in the Custom Tab
            val uri =
                Uri.parse("https://publisher.example/breast-enlargement-naturally-guide/privacy-policy.htm")

            // Create a Custom Tabs Intent builder
            val builder = CustomTabsIntent.Builder()

            // Color the navigation bar, toolbar and secondary toolbar
            val params = CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorFruitSalad))
                .build()
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)

            // Build a Custom Tabs Intent instance
            builder.setShowTitle(true)
            val customTabsIntent = builder.build()

            // Launch the Custom Tab
            customTabsIntent.launchUrl(this, uri)
        }
    }

    /**
     * Shared by the close button and the back callback; finishing returns to whichever screen
     * started this activity.
     */
    private fun backPress() {
        finish()
    }
}
