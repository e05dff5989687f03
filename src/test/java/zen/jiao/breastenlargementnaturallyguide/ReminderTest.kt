/*
 * Checks MainActivity's daily reminder. Without the notification permission, the app asks for it
 * and schedules one periodic NotificationWorker due at the next local 20:00, whose run posts a
 * notification that opens MainActivity. With the permission granted, it asks nothing and keeps a
 * single live job across a recreate.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @Test
    fun asksPermissionAndPostsDailyReminderAtEightPm() {
        val activity = launchMainActivity("reminder").get()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        val work = WorkManager.getInstance(activity).getWorkInfosByTag(NotificationWorker::class.java.name).get().single()
        assertEquals(TimeUnit.DAYS.toMillis(1), work.periodicityInfo!!.repeatIntervalMillis)
        val now = LocalDateTime.now()
        // Picks today's 20:00 if it is still ahead, else tomorrow's. At 21:30 this gives 20:00 the
        // next day; at 19:00 it gives 20:00 the same day.
        val eightPm = LocalDateTime.of(LocalDate.now(), LocalTime.of(20, 0)).let { if (it > now) it else it.plusDays(1) }
        val expected = eightPm.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected.toDouble(), work.nextScheduleTimeMillis.toDouble(), 5000.0)

        // The driver marks the initial delay as passed, and the synchronous executor runs the
        // worker at once, so the notification exists right after.
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setInitialDelayMet(work.id)
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun schedulesOneReminderWhenPermissionIsGrantedAcrossRestarts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val controller = launchMainActivity("granted")
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        controller.recreate()
        idle()
        val works = WorkManager.getInstance(controller.get()).getWorkInfosByTag(NotificationWorker::class.java.name).get()
        // Counts only unfinished jobs, so a replaced earlier one does not fail the test, but a
        // second live job enqueued by the recreate would.
        assertEquals(1, works.count { !it.state.isFinished })
    }
}
