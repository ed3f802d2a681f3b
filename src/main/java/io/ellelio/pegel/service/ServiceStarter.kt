package io.ellelio.pegel.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starting a foreground service from the background can be denied. Instead
 * of crashing, post a note asking the user to open the app.
 */
object ServiceStarter {
    /** Runs [startForeground]; on denial posts the attention note and returns false. */
    fun promote(context: Context, startForeground: () -> Unit): Boolean = try {
        // This wraps the service's own startForeground call, which can fail just like the start in
        // sync.
        startForeground()
        true
    } catch (_: IllegalStateException) {
        Notifications.postAttention(context)
        false
    } catch (_: SecurityException) {
        Notifications.postAttention(context)
        false
    }

    fun sync(context: Context, enabled: Boolean): StartResult {
        val intent = Intent(context, PegelService::class.java)
        // Disabling always calls stopService and reports STOPPED, even if the service was not
        // running.
        if (!enabled) {
            context.stopService(intent)
            return StartResult.STOPPED
        }
        return try {
            // This throws when a foreground start from the background is not allowed.
            ContextCompat.startForegroundService(context, intent)
            // Once a start succeeds, any earlier "open the app" note is no longer needed.
            Notifications.cancelAttention(context)
            StartResult.STARTED
        } catch (_: IllegalStateException) {
            Notifications.postAttention(context)
            StartResult.DENIED_NOTIFIED
        } catch (_: SecurityException) {
            Notifications.postAttention(context)
            StartResult.DENIED_NOTIFIED
        }
    }
}
