package io.ellelio.pegel.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import java.io.IOException

/** The background update check and the notices about updates. */
object UpdateChecker {
    const val CHANNEL_UPDATES = "updates"

    /** IDs apart from those of service.Notifications, so no update notice replaces one of those. */
    const val ID_AVAILABLE = 10
    const val ID_UPDATED = 11

    /**
     * Blocking; run it off the main thread. Posts a notice when [source] has a release newer than
     * the installed version. A failed request is dropped: the next scheduled check tries again.
     */
    fun check(context: Context, source: ReleaseSource = ReleaseSource()) {
        val release = try {
            source.latest()
        } catch (e: IOException) {
            null
        }
        if (release == null) return
        if (compareVersions(release.version, BuildConfig.VERSION_NAME) <= 0) return
        post(
            context,
            ID_AVAILABLE,
            context.getString(R.string.update_notification_title),
            context.getString(R.string.update_notification_body, release.version),
        )
    }

    /** Tells the user the app has just updated itself to this version. */
    fun notifyUpdated(context: Context) {
        post(
            context,
            ID_UPDATED,
            context.getString(R.string.update_done_title),
            context.getString(R.string.update_done_body, BuildConfig.VERSION_NAME),
        )
    }

    /**
     * Creates the channel first, because both callers run from the background (a job, a receiver)
     * before anything else may have created it; creating an existing channel only updates it.
     */
    private fun post(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_UPDATES,
                context.getString(R.string.update_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_pegel)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        try {
            manager.notify(id, notification)
        } catch (_: SecurityException) {
            // Notification permission missing; skip rather than crash.
        }
    }

    /** SINGLE_TOP reuses a MainActivity already on top instead of stacking another. */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
