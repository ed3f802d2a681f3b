package io.ellelio.pegel.service

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.audiofx.AudioEffect
import android.os.Build

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import io.ellelio.pegel.R
import io.ellelio.pegel.container
import io.ellelio.pegel.audio.EngineState
import io.ellelio.pegel.audio.Target
import io.ellelio.pegel.audio.planFor
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.device.AutoApply
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.DeviceWatcher
import io.ellelio.pegel.ui.common.appLabel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Vordergrunddienst, der das EQ anwendet, Audiositzungen fremder Apps empfängt,
 * Profile beim Gerätewechsel automatisch umschaltet und die Statusbenachrichtigung
 * aktuell hält.
 */
class PegelService : LifecycleService() {

    private val sessionReceiver = SessionReceiver()
    private var receiverRegistered = false
    private var mirror: Job? = null

    override fun onCreate() {
        super.onCreate()
        val repository = container.repository
        val engine = container.engine

        Notifications.ensureChannels(this)

        /*
         * Zuerst in den Vordergrund hochstufen. Scheitert das, stoppt der Dienst.
         */
        val promoted = ServiceStarter.promote(this) {
            // The status notification's id is shared with the cancel in onDestroy.
            ServiceCompat.startForeground(
                this,
                Notifications.ID_STATUS,
                Notifications.status(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.notif_starting),
                ),
                // Ab Android 14 muss der Diensttyp angegeben werden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                },
            )
        }
        // Returning here leaves the receiver unregistered and receiverRegistered false, so
        // onDestroy skips unregisterReceiver.
        if (!promoted) {
            stopSelf()
            return
        }

        /*
         * Audiositzungen fremder Apps werden nur empfangen, solange dieser Dienst läuft.
         */
        val filter = IntentFilter().apply {
            addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
            addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
        }
        // The receiver is exported because the session broadcasts are sent by other apps.
        ContextCompat.registerReceiver(this, sessionReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        receiverRegistered = true

        /* Das EQ selbst. Hier ensteht die Verbindung vom Zustand zum Ohr. */
        lifecycleScope.launch {
            // Nur, wenn sich die Länge des Frames ändert, muss der Motor neu
            // gebaut werden.
            var appliedFrameMs = repository.settings.value.frameDurationMs

            // combine emits only once both flows have a value. After that, a change in either one
            // reapplies mode and plan.
            combine(repository.state, repository.settings, ::Pair).collect { (state, settings) ->
                /* Schalter aus: der Dienst beendet sich. */
                if (!settings.enabled) {
                    stopSelf()
                    return@collect
                }
                // A new frame length turns the engine off first, so the setEnabled(true) below
                // starts it again with that length. Other setting changes keep it running.
                if (settings.frameDurationMs != appliedFrameMs) {
                    appliedFrameMs = settings.frameDurationMs
                    engine.setEnabled(false)
                }
                engine.setMode(settings.mode)
                engine.setPlan(planFor(state, settings.tuning))
                engine.setEnabled(true)
            }
        }

        /*
         * Das automatische Umschalten läuft im DIENST, nicht im Bildschirm.
         */
        lifecycleScope.launch {
            val auto = AutoApply(repository)
            val watcher = DeviceWatcher(this@PegelService)
            watcher.active.collect { device ->
                /* Nicht jeder Wechsel hat ein Profil dazu. */
                val profile = auto.onActiveDevice(device ?: return@collect) ?: return@collect
                val label = if (device.kind == DeviceKind.SPEAKER) {
                    getString(R.string.device_speaker)
                } else {
                    // A name that is blank after trimming falls back to the unnamed label.
                    device.name.trim().ifEmpty { getString(R.string.device_unnamed) }
                }
                Notifications.postApplied(this@PegelService, label, profile.name)
            }
        }

        /*
         * Die Statusbenachrichtigung folgt dem Zustand des Motors und dem aktiven Profil.
         */
        mirror = lifecycleScope.launch {
            combine(engine.state, repository.activeProfile, repository.modified, ::Triple)
                .collect { (state, profile, modified) ->
                    Notifications.updateStatus(this@PegelService, targetText(state), profileText(profile, modified))
                }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // This only clears the enabled setting. The settings collector in onCreate then sees
        // enabled false and calls stopSelf.
        if (intent?.action == ACTION_TURN_OFF) {
            /*
             * Der Dienst folgt dem Schalter: hier wird nur ausgeschaltet, beendet
             * wird der Dienst über den Einstellungsfluss.
             */
            lifecycleScope.launch {
                container.repository.updateSettings { it.copy(enabled = false) }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the safe call
        // above handles.
        return START_STICKY
    }

    override fun onDestroy() {
        // The flag is needed because a failed promotion in onCreate returns before the receiver is
        // registered.
        if (receiverRegistered) unregisterReceiver(sessionReceiver)
        // This is cancelled before engine shutdown so the state changes caused by shutdown no
        // longer update the status notification that is cancelled next.
        mirror?.cancel()
        container.engine.shutdown()
        // The id must match the one passed to startForeground.
        getSystemService(NotificationManager::class.java).cancel(Notifications.ID_STATUS)
        super.onDestroy()
    }

    /**
     * Beschreibt, worauf der Motor gerade wirkt.
     */
    private fun targetText(e: EngineState): String = when (val t = e.target) {
        is Target.Players -> getString(
            R.string.target_players,
            t.packages.joinToString { appLabel(this, it) },
        )
        is Target.GlobalMix -> getString(R.string.target_global)
        Target.None -> getString(
            if (e.failed) R.string.target_failed else R.string.target_waiting,
        )
    }

    private fun profileText(p: Profile?, modified: Boolean): String = when {
        // A null profile always shows as unsaved, whatever modified says.
        p == null -> getString(R.string.notif_sound_unsaved)
        modified -> getString(R.string.notif_sound_modified, p.name)
        else -> getString(R.string.notif_sound_profile, p.name)
    }

    companion object {
        const val ACTION_TURN_OFF = "io.ellelio.pegel.action.TURN_OFF"
    }
}
