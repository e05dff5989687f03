/*
 * Asserts nothing. It passes whenever start-up and eight seconds of main-looper work throw
 * nothing; its use is the log printed to standard output.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.provider.Settings
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import kotlin.random.Random

/**
 * Starts the app under Robolectric (README; not part of the test run). It plays only the device's part:
 * an Android ID, the manifest's WorkManager provider, the launcher's intent, and the outside services
 * on 127.0.0.1; then it runs the main looper for eight seconds and prints the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Uses a new random ID each run, formatted as 16 hex digits, and seeds no record, so every
        // run starts as a user the database has not seen.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Must come before buildActivity, because only this first touch of LocalServer rewrites
        // the URLs.
        LocalServer.received.clear() // starts the local server, which the URL settings then point at
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idleFor(8000)
    }
}
