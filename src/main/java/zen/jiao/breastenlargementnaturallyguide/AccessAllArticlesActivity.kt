/*
 * Sells one one-time in-app product, "access_all_articles", through Play Billing and records the
 * purchase. onCreate connects the BillingClient. Once setup succeeds, it queries existing
 * purchases and loads the product details, whose formatted price fills the price text and which
 * the Continue button later hands to the billing flow. Results arrive in purchasesUpdatedListener,
 * which passes each purchase to handlePurchase. A completed purchase is consumed, a Firebase
 * record is written under the Android ID, a form POST of device and location fields is scheduled
 * 500 ms later, and the screen closes. onDestroy ends the connection.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.common.collect.ImmutableList
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import zen.jiao.breastenlargementnaturallyguide.databinding.ActivityAccessAllArticlesBinding

class AccessAllArticlesActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "ActivityAccessAll"
    }

    /**
     * Built in onCreate and used by every billing call, so no billing method may run before
     * onCreate.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var binding: ActivityAccessAllArticlesBinding
    /**
     * Assigned only when the product query returns at least one item; launchPurchaseFlow reads it,
     * so that query must have completed first.
     */
    private lateinit var productDetails: ProductDetails

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPress()
        }
    }

    /**
     * Receives the outcome of launchBillingFlow. OK with a non-null list processes every purchase,
     * and a user cancel shows the cancel toast. Any other code, including OK with a null list,
     * shows the error toast and logs the code.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.payment_cancelled, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, R.string.payment_error, Toast.LENGTH_LONG).show()
            Log.i(TAG, "Billing service error ${billingResult.responseCode}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        binding = ActivityAccessAllArticlesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        billingClient =
            BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build()
        // Connecting is asynchronous, so both queries are issued only from onBillingSetupFinished
        // after an OK result, when the client is ready.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d(TAG, "Billing response OK")
                    queryPurchases()
                    queryProduct()
                } else {
                    Log.e(TAG, billingResult.debugMessage)
                }
            }

            // Only logs the disconnect.
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing connection disconnected")
            }
        })

        binding.btnClose.setOnClickListener {
            backPress()
        }

        binding.btnContinue.setOnClickListener {
            launchPurchaseFlow()
        }
    }

    /**
     * Asks for owned one-time (INAPP) purchases. The returned purchase list is not used; only a
     * non-OK response is logged.
     */
    fun queryPurchases() {
        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, _ ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, billingResult.debugMessage)
            }
        }
    }

    private fun queryProduct() {
        // Query for products
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                    Product.newBuilder().setProductId("access_all_articles")
                        .setProductType(BillingClient.ProductType.INAPP).build()
                )
            ).build()


        // Only the first returned item is kept, matching the single product ID requested. The view
        // update is wrapped in runOnUiThread so it runs on the main thread whichever thread
        // delivers this callback.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { _, productDetailsList ->
            if (productDetailsList.isNotEmpty()) {
                productDetails = productDetailsList[0]

                runOnUiThread {
                    // The !! throws if the product has no one-time offer details.
                    val priceWithCurrency =
                        productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                    // The string resource's "???" placeholder is replaced by the store's formatted
                    // price; for example, "Pay ???" with "$1.99" becomes "Pay $1.99".
                    val updatedText = getString(R.string.payment_price)
                        .replace("???", priceWithCurrency)
                    binding.txtPaymentPrice.text = updatedText
                    Log.i(TAG, "Product price $priceWithCurrency")
                }
            } else {
                Log.i(TAG, "No products")
            }

        }
    }

    /**
     * Opens the Play purchase sheet for the loaded product. The outcome comes back through
     * purchasesUpdatedListener, not from this call.
     */
    private fun launchPurchaseFlow() {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList).build()

        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED leads to consuming and recording. PENDING shows the error toast, and any
        // other state does nothing.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant the user access to all the articles
            // Consume the purchase
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            // The consume result is not checked, so the report, database writes and finish run
            // whatever the callback reports. Consuming lets the same product be bought again.
            billingClient.consumeAsync(consumeParams) { _, _ ->
                // Report the payment to the server after a 500 ms delay
                Timer("timerAccessAllArticles", false)
                    .schedule(object : TimerTask() {
                        // Runs once on the Timer's own thread 500 ms after scheduling. Because
                        // finish() is called right after scheduling, it normally runs after the
                        // screen has closed, still using this activity as the context.
                        override fun run() {
                            val country = Constants.COUNTRY
                            val appVersion = AppUtils.getAppVersionName(this@AccessAllArticlesActivity)
                            val city = Constants.CITY
                            val region = Constants.REGION
                            val zip = Constants.ZIP
                            val continent = Constants.CONTINENT
                            val timezone = Constants.TIMEZONE
                            val currency = Constants.CURRENCY
                            val androidID = getAndroidID()
                            val handset = getHandset()
                            val osVersion = "Android ${Build.VERSION.RELEASE}"
                            val ip = Constants.IP
                            val isp = Constants.ISP

                            // Both branches of getHandset return a non-null string, so this check
                            // always passes and the POST is always queued.
                            if (handset != null) {
                                shootPaymentEmail(
                                    country,
                                    appVersion,
                                    city,
                                    region,
                                    zip,
                                    continent,
                                    timezone,
                                    currency,
                                    androidID,
                                    handset,
                                    osVersion,
                                    ip,
                                    isp
                                )
                                // Logged as soon as the request is queued; Volley sends it later,
                                // so this line does not mean the server received it.
                                Log.d(TAG, "Payment email sent successfully")
                            }
                        }
                    }, 500)
                // Two separate writes under users/<Android ID>: subscription set to "yes" and
                // subscriptionDate set to the getDateTime text. Each write completes on its own,
                // and neither is awaited.
                val database = Firebase.database
                database.getReference("users").child(getAndroidID())
                    .child("subscription")
                    .setValue("yes")

                database.getReference("users").child(getAndroidID())
                    .child("subscriptionDate")
                    .setValue(getDateTime())

                // Closes the screen right after the writes are started, without waiting for them
                // or for the timer.
                finish()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(this, R.string.payment_error, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(): String {
        // The Android ID is the key of this device's node in the database and one of the reported
        // fields.
        return Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getHandset(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // Avoids repeating the maker when the model already starts with it. Manufacturer "Google"
        // with model "Google Pixel" gives "Google Pixel", while "samsung" with "SM-G991B" gives
        // "samsung SM-G991B". The check is case-sensitive.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    fun getDateTime(): String {
        val cal = Calendar.getInstance()
        cal.timeZone =
            TimeZone.getTimeZone("Asia/Calcutta") // IST
        // The pattern prints a two-digit day, an abbreviated month and a four-digit year, then
        // 12-hour time without a leading zero plus the AM/PM marker, so 14:05 prints as "2:05 PM".
        // Month names and the marker follow the device's default locale.
        val sdf = SimpleDateFormat("dd MMM yyyy, h:mm a")

        return sdf.format(cal.time)
    }

    /**
     * Sends one form-encoded POST to Constants.PAYMENT_MAILER_URL with the thirteen arguments as
     * parameters. The success response is ignored and a failure is only logged. Each call creates
     * a new Volley request queue.
     */
    fun shootPaymentEmail(
        country: String,
        appVersion: String,
        city: String,
        region: String,
        zip: String,
        continent: String,
        timezone: String,
        currency: String,
        androidID: String,
        handset: String,
        osVersion: String,
        ip: String,
        isp: String
    ) {
        // Instantiate the RequestQueue.
        val requestQueue = Volley.newRequestQueue(this)
        val url = Constants.PAYMENT_MAILER_URL

        // Request a string response from the provided URL.
        val stringRequest = object :
            StringRequest(Method.POST, url, { }, {
                Log.d(TAG, "Error shooting email")
            }) {
            // Volley encodes the getParams map into the request body, and this content type tells
            // the server the body is form-encoded.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }

            // The keys are the parameter names sent to the endpoint. Volley calls this when it
            // builds the body, so values come from the captured arguments at send time.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Add POST parameters here
                params["country"] = country
                params["appVersion"] = appVersion
                params["city"] = city
                params["region"] = region
                params["zip"] = zip
                params["continent"] = continent
                params["timezone"] = timezone
                params["currency"] = currency
                params["androidID"] = androidID
                params["handset"] = handset
                params["osVersion"] = osVersion
                params["ip"] = ip
                params["isp"] = isp
                return params
            }
        }

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the connection opened in onCreate; the client is not usable after this.
        billingClient.endConnection()
    }

    private fun backPress() {
        finish()
    }
}
