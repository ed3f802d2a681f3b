/*
 * Builds and posts the app's notifications on two channels. A low-importance status channel
 * carries the ongoing service notice and the short "applied" notice. A default-importance
 * attention channel carries the request to open the app. Every post goes through notifySafely, so
 * a missing notification permission drops the notice instead of throwing. Channels must exist
 * before their notices can show. postAttention creates them itself, but the status and applied
 * posts do not.
 */
package io.ellelio.pegel.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R

/**
 * Notification channels and the app's notifications.
 */
object Notifications {
    const val CHANNEL_STATUS = "status"
    const val CHANNEL_ATTENTION = "attention"

    /**
     * Each kind of notice has a fixed ID, so posting again with the same ID replaces the earlier
     * notice instead of adding one; updateStatus relies on this to refresh the status notice in
     * place.
     */
    const val ID_STATUS = 1
    const val ID_ATTENTION = 2
    const val ID_APPLIED = 3

    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    fun ensureChannels(context: Context) {
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_STATUS,
                    context.getString(R.string.notif_channel_status),
                    // Low: shown in the shade, but no sound or heads-up.
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setShowBadge(false) },
                NotificationChannel(
                    CHANNEL_ATTENTION,
                    context.getString(R.string.notif_channel_attention),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            ),
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
     * refreshed; SINGLE_TOP reuses MainActivity when it is already on top instead of opening
     * another copy.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Ongoing status notification with a turn-off action. */
    fun status(context: Context, title: String, text: String): Notification =
        NotificationCompat.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat_pegel)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(
                0,
                context.getString(R.string.notif_action_off),
                PendingIntent.getService(
                    context,
                    1,
                    Intent(context, PegelService::class.java)
                        .setAction(PegelService.ACTION_TURN_OFF),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    fun updateStatus(context: Context, title: String, text: String) {
        notifySafely(context, ID_STATUS, status(context, title, text))
    }

    /**
     * Uses its own ID on the quiet status channel, so it never replaces the ongoing notice; it
     * dismisses on tap and is removed after 8,000 ms (8 s).
     */
    fun postApplied(context: Context, device: String, profile: String) {
        notifySafely(
            context,
            ID_APPLIED,
            NotificationCompat.Builder(context, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_stat_pegel)
                .setContentTitle(context.getString(R.string.notif_applied_title, profile))
                .setContentText(context.getString(R.string.notif_applied_text, device))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .setTimeoutAfter(8_000)
                .build(),
        )
    }

    /** Asks the user to open the app; posted when the service could not be started. */
    fun postAttention(context: Context) {
        // Creating channels that already exist is allowed, so this ensures the attention channel
        // is present even when the service never started.
        ensureChannels(context)
        notifySafely(
            context,
            ID_ATTENTION,
            NotificationCompat.Builder(context, CHANNEL_ATTENTION)
                .setSmallIcon(R.drawable.ic_stat_pegel)
                .setContentTitle(context.getString(R.string.notif_attention_title))
                .setContentText(context.getString(R.string.notif_attention_text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * ServiceStarter.sync calls this after a successful start so a leftover attention notice goes
     * away.
     */
    fun cancelAttention(context: Context) {
        manager(context).cancel(ID_ATTENTION)
    }

    /**
     * Only SecurityException is caught; any other failure from notify still propagates to the
     * caller.
     */
    private fun notifySafely(context: Context, id: Int, n: Notification) {
        try {
            manager(context).notify(id, n)
        } catch (_: SecurityException) {
            // Notification permission missing; skip rather than crash.
        }
    }
}
