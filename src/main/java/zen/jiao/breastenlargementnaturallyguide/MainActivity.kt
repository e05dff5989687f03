/*
 * Hosts the app's main screen: a bottom navigation bar that swaps four tab fragments in one
 * container, and an overflow menu that opens the about screen or the store listing. On creation it
 * also starts three background tasks keyed by the device's Android ID. The first is a geolocation
 * lookup that fills shared fields on Constants. The second is a one-time read of the user's
 * database node that, when the node is missing, writes a profile built from those fields five
 * seconds later. The third is a live subscription listener that mirrors the stored "yes" or "no"
 * into default shared preferences. Last, it asks for notification permission on Android 13 and
 * later and schedules a daily notification worker aimed at 20:00 local time.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.Manifest.permission.POST_NOTIFICATIONS
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.json.JSONException
import org.json.JSONObject
import zen.jiao.breastenlargementnaturallyguide.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * All work starts in onCreate, so each recreation of the activity, such as after a rotation,
 * reruns the lookups and reschedules the worker.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivityMain"
    }

    /**
     * Assigned in onCreate before any view access; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // The lookup is asynchronous and nothing waits for it; saveGeoLocation relies on its own
        // five-second delay, not on this request finishing, before it reads Constants.
        getGeoLocation() // Get geolocation on startup
        isNewUser() // Check for new user
        checkSubscription() // Check for subscription

        // The four fragments are created once per activity instance and reused, so switching tabs
        // puts the same objects back into the container instead of new ones.
        val tab1Fragment = Tab1Fragment()
        val tab2Fragment = Tab2Fragment()
        val tab3Fragment = Tab3Fragment()
        val tab4Fragment = Tab4Fragment()
        setCurrentFragment(tab1Fragment)

        binding.bottomNavigation.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.bottom_navigation_tab1 -> setCurrentFragment(tab1Fragment)
                R.id.bottom_navigation_tab2 -> setCurrentFragment(tab2Fragment)
                R.id.bottom_navigation_tab3 -> setCurrentFragment(tab3Fragment)
                R.id.bottom_navigation_tab4 -> setCurrentFragment(tab4Fragment)
                else -> return@setOnItemSelectedListener false
            }
            // Returning true marks the tapped item as selected; the else branch returns false, so
            // unknown ids leave the selection unchanged.
            true
        }
        // A new PopupMenu is built on each tap, anchored to the button and aligned to its end
        // edge.
        binding.btnMore.setOnClickListener { v: View ->
            val popupMenu = PopupMenu(this@MainActivity, v, Gravity.END)
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                onMenuItemClick(item)
            }
            popupMenu.inflate(R.menu.more_menu)
            popupMenu.show()
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that,
        // notifications need no request and this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this@MainActivity, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Use the new Activity Result API
                val requestPermissionLauncher: ActivityResultLauncher<String> = this@MainActivity.registerForActivityResult(
                    ActivityResultContracts.RequestPermission()) {
                    // The result is not used
                }

                // Request the notification permission
                requestPermissionLauncher.launch(POST_NOTIFICATIONS)
            }
        }

        // NOT_REQUIRED lets the worker run with no network at all.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED) // Set specific network requirements if necessary
            .build()

        // Run the notification work once a day
        val periodicWorkRequest = PeriodicWorkRequestBuilder<NotificationWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(calculateInitialDelay(), TimeUnit.MILLISECONDS) // Delay the first run until the target time
            .setConstraints(constraints) // Set the constraints created above
            .build()

        // Enqueue the periodic work with WorkManager, in place of the one that an earlier start enqueued
        val workManager = WorkManager.getInstance(this@MainActivity)
        // Because the work is replaced on every start, its first run is aimed again at the next
        // 20:00 on each launch, and the old request's schedule is dropped.
        workManager.enqueueUniquePeriodicWork("DailyNotification", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, periodicWorkRequest)

        // Observe the work status and log when it has succeeded
        val workInfoLiveData: LiveData<WorkInfo> = workManager.getWorkInfoByIdLiveData(periodicWorkRequest.id)
        // The observation is bound to the activity's lifecycle, so updates stop once it is
        // destroyed.
        workInfoLiveData.observe(this@MainActivity) { workInfo: WorkInfo? ->
            if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
                Log.i(TAG, "Notification setup complete")
            }
        }
    }

    /**
     * replace removes whatever fragment fragmentContainer holds and adds the given one; commit is
     * asynchronous, so the swap happens on a later main-thread pass.
     */
    private fun setCurrentFragment(fragment: Fragment): FragmentTransaction {
        return supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragmentContainer,fragment)
            commit()
        }
    }

    /**
     * This value is the key of the device's node under "users", so every database read and write
     * here depends on it staying the same across calls.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidID() : String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Fetches location data from the service URL in Constants and copies the fields into
     * Constants' shared properties; nothing waits on it, so readers may still see earlier values.
     */
    private fun getGeoLocation() {

        val queue = Volley.newRequestQueue(this)
        val url = Constants.GEOLOCATION_URL

        // Request a JSON response from the provided URL.
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(
                Request.Method.GET, url, null,
                Response.Listener { response: JSONObject ->
                    // Store the geolocation data
                    try {
                        // getString throws JSONException when a key is missing, and the catch
                        // below ends the copy there. Fields assigned before the failing key stay
                        // updated and the rest keep their old values; for example, a reply lacking
                        // "zip" updates every field except ZIP.
                        val status = response.getString("status")
                        // Any other status leaves Constants untouched.
                        if (status == "success") {

                            Constants.CITY = response.getString("city")
                            Constants.CONTINENT = response.getString("continent")
                            Constants.COUNTRY = response.getString("country")
                            Constants.CURRENCY = response.getString("currency")
                            // The service reports the caller's IP address under the "query" key.
                            Constants.IP = response.getString("query")
                            Constants.ISP = response.getString("isp")
                            Constants.LATITUDE = response.getDouble("lat")
                            Constants.LONGITUDE = response.getDouble("lon")
                            Constants.REGION = response.getString("regionName")
                            Constants.TIMEZONE = response.getString("timezone")
                            Constants.ZIP = response.getString("zip")

                            Log.d(TAG, "City: ${Constants.CITY}")
                            Log.d(TAG, "Continent: ${Constants.CONTINENT}")
                            Log.d(TAG, "Country: ${Constants.COUNTRY}")
                            Log.d(TAG, "Currency: ${Constants.CURRENCY}")
                            Log.d(TAG, "IP: ${Constants.IP}")
                            Log.d(TAG, "ISP: ${Constants.ISP}")
                            Log.d(TAG, "Latitude: ${Constants.LATITUDE}")
                            Log.d(TAG, "Longitude: ${Constants.LONGITUDE}")
                            Log.d(TAG, "Region: ${Constants.REGION}")
                            Log.d(TAG, "Timezone: ${Constants.TIMEZONE}")
                            Log.d(TAG, "Zip: ${Constants.ZIP}")

                        }
                    } catch (e: JSONException) {
                        // Malformed responses are ignored
                    }
                }, Response.ErrorListener {
                    // Network and HTTP errors are only logged; Constants keeps its previous
                    // values.
                    Log.d(TAG, "Failed to fetch data.")
                }) {
                // Replaces the request's header map with one that holds only a User-agent entry.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["User-agent"] = "java-ipapi-client"
                    return headers
                }
            }

        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    /**
     * Reads users/<Android ID> once; a null snapshot value means the node does not exist, which is
     * the only case that triggers saveGeoLocation.
     */
    private fun isNewUser() {
        val database: FirebaseDatabase = Firebase.database
        val myRef = database.getReference("users").child(getAndroidID())
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user = dataSnapshot.value
                if (user != null) {
                    // Handle returning user
                    Log.d(TAG, "This is a returning user")
                } else {
                    // If the user document does not exist, it's a new user
                    // Handle new user
                    Log.d(TAG, "This is a new user")
                    saveGeoLocation()
                }
            }
            // On a failed read neither branch runs, so no profile is written during this launch.
            override fun onCancelled(error: DatabaseError) {
                Log.d(TAG, "Failed to read value", error.toException())
            }
        })
    }

    /**
     * Unlike isNewUser, this listener stays registered: it fires once with the current value and
     * again on every later change to the subscription field.
     */
    private fun checkSubscription() {
        val database: FirebaseDatabase = Firebase.database
        val myRef = database.getReference("users")
            .child(getAndroidID())
            .child("subscription")
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val hasSub = dataSnapshot.value
                if (hasSub != null) {
                    // The snapshot value is compared with strings, so only the exact values "yes"
                    // and "no" update the preference; any other value leaves the stored flag as it
                    // was.
                    if (hasSub == "yes") {
                        Log.d(TAG, "This user has a subscription")
                        val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        editor.putBoolean("SubscriptionStatus", true)
                        editor.apply()
                        // apply updates the in-memory preferences at once, so this read already
                        // returns the new value even though the disk write happens later.
                        Log.d(TAG, "Subscription = ${PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                            .getBoolean("SubscriptionStatus", false)}")
                    } else if (hasSub == "no") {
                        Log.d(TAG, "This user does not have a subscription")
                        val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        editor.putBoolean("SubscriptionStatus", false)
                        editor.apply()
                        Log.d(TAG, "Subscription = ${PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                            .getBoolean("SubscriptionStatus", false)}")
                    }
                } else {
                    // No subscription value stored for this user
                    Log.d(TAG, "Subscription parameter does not exist for this user")
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.d(TAG, "Failed to read value", error.toException())
            }
        })
    }

    /**
     * Avoids repeating the maker's name: manufacturer "Foo" with model "Foo 5" gives "Foo 5",
     * while model "Bar" gives "Foo Bar". The prefix test is case-sensitive.
     */
    private fun getHandset(): String {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * Waits five seconds on a timer thread so the geolocation request from onCreate has had time
     * to fill Constants; whatever Constants holds when the timer fires is what gets stored.
     */
    private fun saveGeoLocation() {
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                val database: FirebaseDatabase = Firebase.database
                val myRef = database.getReference("users").child(getAndroidID())
                // Each child is written with a separate setValue call, so the node is built field
                // by field rather than in one atomic update.
                myRef.child("androidID").setValue(getAndroidID())
                myRef.child("appVersion").setValue(AppUtils.getAppVersionName(this@MainActivity))
                myRef.child("city").setValue(Constants.CITY)
                myRef.child("continent").setValue(Constants.CONTINENT)
                myRef.child("country").setValue(Constants.COUNTRY)
                myRef.child("currency").setValue(Constants.CURRENCY)
                myRef.child("handset").setValue(getHandset())
                myRef.child("installationDate").setValue(getDateTime())
                myRef.child("ip").setValue(Constants.IP)
                myRef.child("isp").setValue(Constants.ISP)
                myRef.child("latitude").setValue(Constants.LATITUDE)
                myRef.child("longitude").setValue(Constants.LONGITUDE)
                myRef.child("osVersion").setValue("Android ${Build.VERSION.RELEASE}")
                myRef.child("region").setValue(Constants.REGION)
                // New users start with "no"; because checkSubscription's listener is still
                // attached, this write also sets the SubscriptionStatus preference to false.
                myRef.child("subscription").setValue("no")
                myRef.child("timezone").setValue(Constants.TIMEZONE)
                myRef.child("zip").setValue(Constants.ZIP)
                Log.d(TAG, "Geolocation + user data saved")
                // Cancelling ends the timer's non-daemon thread once its single task has run.
                timer.cancel()
            }
        }, 5000)
    }

    /**
     * Formats the current instant in the fixed Asia/Calcutta zone, whatever the device's zone is.
     * The result shows the day, the short month name and the four-digit year, then the hour in
     * 12-hour form without a leading zero, the minutes and an AM/PM marker.
     */
    fun getDateTime(): String {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Calcutta") // GMT+05:30 (IST)

        // The pattern uses the default locale, so month names and the AM/PM marker follow the
        // device language.
        val dateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        dateFormat.timeZone = calendar.timeZone
        return dateFormat.format(calendar.time)
    }

    /**
     * Returns true for the two handled items, so the popup treats the click as consumed; both open
     * their screen after a 300 ms delay on a timer thread.
     */
    private fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.menuAbout -> {
                val timer = Timer("SettingUp", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                        timer.cancel()
                    }
                }, 300)
                true
            }
            R.id.menuRateUs -> {
                val timer = Timer("SettingUp", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Opens the store listing for this package through whichever app handles
                        // ACTION_VIEW for that link.
                        val i = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=zen.jiao.breastenlargementnaturallyguide")
                        )
                        startActivity(i)
                        timer.cancel()
                    }
                }, 300)
                true
            }
            else -> false
        }
    }

    /**
     * Returns the milliseconds until the next 20:00 in the device's time zone. At 18:00 it gives 2
     * h, or 7,200,000 ms. At 21:30 today's 20:00 is already past, so a day is added and it gives
     * 22.5 h, or 81,000,000 ms.
     */
    private fun calculateInitialDelay(): Long {
        // Set up the initial delay to 20:00
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 20)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // If it's already past 20:00 today, set the delay to start the worker at 20:00 tomorrow
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            // Because the test is <=, a call at exactly 20:00:00.000 schedules the first run for
            // tomorrow, so the delay is never zero.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // currentTimeMillis is read again here, so the delay is slightly shorter than the gap
        // tested above.
        return calendar.timeInMillis - System.currentTimeMillis()
    }
}
