/*
 * Runs as WorkManager work and posts one reminder each run. It makes sure the notification channel
 * exists, builds a notification titled with the app name, and attaches an immutable intent that
 * opens MainActivity. The notification is dismissed once tapped.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Posts the daily reminder; tapping it opens MainActivity. */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val CHANNEL_ID = "daily_reminder"
    }

    override fun doWork(): Result {
        val context = applicationContext
        val manager = NotificationManagerCompat.from(context)
        // Re-creating an existing channel adds no second one, so it is done on every run, ahead of
        // notify, which needs the channel from Android 8.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.app_name)).build()
        )
        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.reminder_text))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // The fixed id 1 means a new reminder replaces one that is still shown.
        manager.notify(1, notification)
        return Result.success()
    }
}
