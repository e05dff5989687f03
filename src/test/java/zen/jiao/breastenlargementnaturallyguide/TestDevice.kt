/*
 * Plays the device and its outside services for the tests. LocalServer answers every request with
 * the current geolocation JSON and records it. launchMainActivity resets device state and starts
 * the app. idle, waitFor and idleFor pump the main looper while other threads finish, and
 * readDatabase reads the stub database back.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.os.Looper
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** Stands in on 127.0.0.1 for the geolocation service and the payment mailer; the URL settings point at it. */
object LocalServer {
    /** The geolocation service's answer; by default the one it gives a loopback address. */
    @Volatile
    var geolocation = """{"status":"fail","message":"reserved range","query":"127.0.0.1"}"""

    /** Each request received: its method, a space, its body. */
    val received = LinkedBlockingQueue<String>()

    /**
     * Port 0 lets the system choose a free port, which init reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            println("Local server: ${exchange.requestMethod} ${exchange.requestURI}")
            // Every path gets the same handling, so a mailer POST also receives the geolocation
            // JSON as its answer. The body is read fully before the response is sent.
            received += "${exchange.requestMethod} ${exchange.requestBody.readBytes().decodeToString()}"
            val answer = geolocation.toByteArray()
            // Sends the exact length so the client knows where the body ends; 0 here would mean
            // chunked encoding instead.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    /**
     * Runs after server is created, because initialisers and init blocks run in declaration order,
     * so the port is already known.
     */
    init {
        Constants.GEOLOCATION_URL = "http://127.0.0.1:${server.address.port}/json"
        Constants.PAYMENT_MAILER_URL = "http://127.0.0.1:${server.address.port}/mail"
    }
}

/**
 * Plays the device's part and starts MainActivity as the launcher does: the device's Android ID, a test
 * WorkManager, the outside services on 127.0.0.1. Unless [newUser], the database already holds the user,
 * so that no new-user record is written later, in another test.
 */
fun launchMainActivity(androidId: String, newUser: Boolean = false): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    // Gives each launch a fresh test WorkManager on a synchronous executor, so enqueued work and
    // its state are visible without waiting.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    LocalServer.received.clear()
    if (!newUser) Firebase.database.getReference("users/$androidId/androidID").setValue(androidId)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper while other threads (Volley, timers) work, until [done] holds; fails after [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main looper, while other threads work, for [millis]. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    // The timeout is the span in whole seconds plus 2; for example, 8000 ms gives 10 s, so waitFor
    // does not fail before the span ends.
    waitFor((millis / 1000 + 2).toInt()) { System.currentTimeMillis() > end }
}

/** The value at [path] in the database, read as the app reads it. */
fun readDatabase(path: String): Any? {
    // The value stays "unread" only if the listener was not delivered during idle. The stub posts
    // it to the main looper, so one idle delivers it.
    var value: Any? = "unread"
    Firebase.database.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) = throw error.toException()
    })
    idle()
    return value
}
