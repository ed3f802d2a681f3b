package io.ellelio.pegel.service

import android.content.Context
import android.content.Intent
import android.media.audiofx.AudioEffect
import io.ellelio.pegel.container

/**
 * Reads an audio-effect session broadcast; null for other actions or an
 * unusable session id.
 */
fun parseSessionIntent(intent: Intent): SessionEvent? {
    val open = when (intent.action) {
        // The control-panel action also counts as an open, so the session is registered.
        AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION,
        AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL,
        -> true
        AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION -> false
        else -> return null
    }
    val id = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, AudioEffect.ERROR_BAD_VALUE)
    if (id <= 0) return null // ERROR_BAD_VALUE, session 0 or anything else unusable
    // A missing package extra becomes "?", so packageName is never null.
    return SessionEvent(
        open = open,
        sessionId = id,
        packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME) ?: "?",
    )
}

fun handleSessionIntent(context: Context, intent: Intent) {
    val event = parseSessionIntent(intent) ?: return
    val c = context.container
    // The engine is told about every session, even while the app is disabled.
    if (event.open) c.engine.onSessionOpened(event.sessionId, event.packageName)
    else c.engine.onSessionClosed(event.sessionId)
    // Every session broadcast re-syncs the service while enabled, restarting it if it had stopped.
    if (c.repository.settings.value.enabled) ServiceStarter.sync(context, true)
}

/**
 * A fresh launch: not restored from saved state and not launched from
 * recents (FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY).
 */
fun isFreshLaunch(restored: Boolean, flags: Int): Boolean =
    !restored && flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0
