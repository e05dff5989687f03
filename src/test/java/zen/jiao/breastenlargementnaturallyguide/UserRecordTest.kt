/*
 * Checks the app's user record in three cases. A new user's full record appears only after five
 * seconds. A pre-seeded user is never overwritten. Changes to the subscription field are copied
 * into the SubscriptionStatus preference.
 */
package zen.jiao.breastenlargementnaturallyguide

import androidx.preference.PreferenceManager
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRecordTest {
    @Test
    fun newUserIsSavedFiveSecondsAfterStart() {
        val started = System.currentTimeMillis()
        launchMainActivity("new-user", newUser = true)
        // Nothing is written right after launch, because the record is delayed.
        assertNull(readDatabase("users/new-user"))
        waitFor { readDatabase("users/new-user/zip") != null }
        // Measured from before the launch, so launch time also counts toward the five seconds.
        assertTrue(System.currentTimeMillis() - started >= 5000)
        val record = readDatabase("users/new-user") as Map<*, *>
        assertEquals("new-user", record["androidID"])
        assertEquals("1.0", record["appVersion"])
        assertEquals("no", record["subscription"])
        assertEquals(
            setOf("androidID", "appVersion", "city", "continent", "country", "currency", "handset", "installationDate",
                "ip", "isp", "latitude", "longitude", "osVersion", "region", "subscription", "timezone", "zip"),
            record.keys,
        )
    }

    @Test
    fun returningUserIsLeftAlone() {
        launchMainActivity("returning-user")
        // 6000 ms is past the five-second delay the first test shows, so any write would have
        // happened by then.
        idleFor(6000)
        assertEquals(mapOf("androidID" to "returning-user"), readDatabase("users/returning-user"))
    }

    @Test
    fun subscriptionIsMirroredIntoPreferences() {
        val activity = launchMainActivity("subscriber").get()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        assertFalse(preferences.contains("SubscriptionStatus"))
        val subscription = Firebase.database.getReference("users/subscriber/subscription")
        subscription.setValue("yes")
        // The stub posts listener calls to the main looper, so one idle delivers the change.
        idle()
        assertTrue(preferences.getBoolean("SubscriptionStatus", false))
        subscription.setValue("no")
        idle()
        assertFalse(preferences.getBoolean("SubscriptionStatus", true))
    }
}
