/*
 * Each test begins with clearStores emptying the DataStores, then writes the settings it needs
 * through the repository. The service is started through ServiceStarter.sync and a Robolectric
 * ServiceController, which lets the test send it start commands and lets stop destroy it.
 * Broadcasts, repository writes and engine updates finish on the main looper or on other threads.
 * For that reason the assertions run inside settle, which idles the looper and polls until the
 * condition holds or ten seconds pass. The tests under the second heading call the parsing, launch
 * and auto-apply rules and AndroidEffectChain directly.
 */
package io.ellelio.pegel.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.audiofx.AudioEffect
import android.media.audiofx.PresetReverb
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.audio.AndroidEffectChain
import io.ellelio.pegel.audio.ReverbRoom
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Target
import io.ellelio.pegel.audio.Tuning
import io.ellelio.pegel.audio.planFor
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.connectBluetooth
import io.ellelio.pegel.container
import io.ellelio.pegel.device.AutoApply
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.OutputDevice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * PegelService, its session broadcasts, the boot restart, the automatic profile switch and the
 * control-panel intent, on Robolectric's audio-effect, audio-manager and notification shadows.
 */
@RunWith(AndroidJUnit4::class)
class EffectServiceTest {
    /**
     * Getters, so each read goes to the container of the current application.
     */
    private val repo get() = app.container.repository
    private val engine get() = app.container.engine
    /**
     * Set by the tests that build a service, so stop can destroy it; stays null in tests that
     * start none.
     */
    private var service: ServiceController<PegelService>? = null

    @Before
    fun reset() = clearStores()

    @After
    fun stop() {
        service?.destroy()
    }

    // The jobs

    @Test
    fun playerSessionsDriveTheServiceUntilTurnedOff() {
        installApp(PLAYER, "Tunes")
        // Starting in the foreground posts the status notification under ID_STATUS. With no
        // session open, its title is target_waiting.
        val pegel = startService(SessionMode.PLAYERS_ONLY)
        assertEquals(Notifications.ID_STATUS, shadowOf(pegel).lastForegroundNotificationId)
        settle { statusTitle() == app.getString(R.string.target_waiting) }

        // Once the open broadcast reaches the service, the engine targets the player and the title
        // names it by the label that installApp gave it.
        app.sendBroadcast(session(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 42, PLAYER))
        settle { engine.state.value.target == Target.Players(listOf(PLAYER)) }
        settle { statusTitle() == app.getString(R.string.target_players, "Tunes") }

        app.sendBroadcast(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 42, PLAYER))
        settle { engine.state.value.target == Target.None }

        // The status notification's button sends its intent to the running service.
        val turnOff = notification(Notifications.ID_STATUS)!!.actions.single().actionIntent
        // The pending intent's saved intent is replayed as a second start command, with startId 2.
        // Turning off must clear enabled and make the service stop itself.
        service!!.withIntent(shadowOf(turnOff).savedIntent).startCommand(0, 2)
        settle { !repo.settings.value.enabled && shadowOf(pegel).isStoppedBySelf }
    }

    @Test
    fun bootStartsTheServiceOnlyWithStartOnBoot() {
        // While startOnBoot is false, the boot broadcast starts nothing even though the app is
        // enabled. Setting startOnBoot alone makes the next boot start PegelService.
        runBlocking { repo.updateSettings { it.copy(enabled = true, startOnBoot = false) } }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertNull(shadowOf(app).nextStartedService)

        runBlocking { repo.updateSettings { it.copy(startOnBoot = true) } }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertEquals(
            ComponentName(app, PegelService::class.java),
            shadowOf(app).nextStartedService?.component,
        )
    }

    @Test
    fun aBoundOutputLoadsItsProfileInTheRunningService() {
        runBlocking {
            // BUDS is bound to a profile named "Buds", and a second profile, "Home", is saved
            // after it. Connecting the output must then load "Buds" and post ID_APPLIED naming
            // both the profile and the output.
            repo.bindDevice(BUDS.key, repo.saveAsProfile("Buds").getOrThrow())
            repo.saveAsProfile("Home").getOrThrow()
        }
        startService(SessionMode.AUTO)

        connectBluetooth(BUDS.name)

        settle { repo.activeProfile.value?.name == "Buds" }
        settle { notification(Notifications.ID_APPLIED) != null }
        val applied = notification(Notifications.ID_APPLIED)!!
        assertEquals(app.getString(R.string.notif_applied_title, "Buds"), applied.text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_applied_text, BUDS.name), applied.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun theControlPanelIntentRegistersItsSession() {
        startService(SessionMode.PLAYERS_ONLY)
        // The panel intent carries the same session extras as the broadcast but is aimed at
        // MainActivity. Launching it must register session 7 for PLAYER with the engine.
        val panel = session(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, 7, PLAYER)
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(panel).use {
            settle { engine.state.value.target == Target.Players(listOf(PLAYER)) }
        }
    }

    // The rules under them

    @Test
    fun sessionIntentsNeedAUsableSessionAndAKnownAction() {
        // Open and close give a SessionEvent, with the first flag true for open. Session 0,
        // ERROR_BAD_VALUE or a missing session id give null, as does any other action. A missing
        // package name becomes "?".
        val open = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
        assertEquals(SessionEvent(true, 5, PLAYER), parseSessionIntent(session(open, 5, PLAYER)))
        assertEquals(
            SessionEvent(false, 5, PLAYER),
            parseSessionIntent(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 5, PLAYER)),
        )
        assertNull(parseSessionIntent(session(open, 0, PLAYER)))
        assertNull(parseSessionIntent(session(open, AudioEffect.ERROR_BAD_VALUE, PLAYER)))
        assertNull(parseSessionIntent(Intent(open).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, PLAYER)))
        assertEquals("?", parseSessionIntent(Intent(open).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 5))?.packageName)
        assertNull(parseSessionIntent(session(Intent.ACTION_VIEW, 5, PLAYER)))

        // A new launch is fresh. A restored activity, or one launched from history, is not.
        assertTrue(isFreshLaunch(restored = false, flags = Intent.FLAG_ACTIVITY_NEW_TASK))
        assertFalse(isFreshLaunch(restored = true, flags = 0))
        assertFalse(isFreshLaunch(restored = false, flags = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
    }

    @Test
    fun globalModeUsesTheGlobalMix() {
        startService(SessionMode.GLOBAL_ONLY)
        settle { engine.state.value.target == Target.GlobalMix }
        settle { statusTitle() == app.getString(R.string.target_global) }
    }

    @Test
    fun aRefusedForegroundStartPostsTheAttentionNoteAndStops() {
        // Robolectric is made to throw the background-start exception from startForeground.
        // Creating the service must then post the attention notification and stop itself.
        runBlocking { repo.updateSettings { it.copy(enabled = true) } }
        val controller = Robolectric.buildService(PegelService::class.java).also { service = it }
        shadowOf(controller.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
        controller.create()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(
            app.getString(R.string.notif_attention_title),
            notification(Notifications.ID_ATTENTION)?.text(Notification.EXTRA_TITLE),
        )
    }

    @Test
    fun theSameOutputIsNotAppliedTwice() = runBlocking {
        // onActiveDevice returns the profile it loads for an output, or null when it loads
        // nothing.
        val auto = AutoApply(repo)
        val home = repo.saveAsProfile("Home").getOrThrow()
        repo.bindDevice(BUDS.key, repo.saveAsProfile("Buds").getOrThrow())
        assertEquals("Buds", auto.onActiveDevice(BUDS)?.name)
        // The user picks another profile while the same output stays active.
        repo.loadProfile(home)
        assertNull(auto.onActiveDevice(BUDS))
        assertEquals("Home", repo.activeProfile.value?.name)
        // Another output in between makes the bound one apply again.
        assertNull(auto.onActiveDevice(OutputDevice(DeviceKind.SPEAKER, "")))
        assertEquals("Buds", auto.onActiveDevice(BUDS)?.name)
    }

    @Test
    fun aRoomChosenWhileTheChainIsOffIsWrittenWhenItTurnsOn() {
        // The private reverb field is read by reflection so the test can check the PresetReverb
        // itself.
        val chain = AndroidEffectChain.create(7, 10f)!!
        val reverb = AndroidEffectChain::class.java.getDeclaredField("reverb")
            .apply { isAccessible = true }.get(chain) as PresetReverb
        // SMALL_ROOM is applied while enabled, then PLATE while disabled, which must leave the
        // reverb off. Enabling again must write the PLATE preset that was held back.
        chain.apply(planFor(SoundState(reverb = ReverbRoom.SMALL_ROOM), Tuning()), true)
        val plate = planFor(SoundState(reverb = ReverbRoom.PLATE), Tuning())
        chain.apply(plate, false)
        assertFalse(reverb.enabled)
        chain.apply(plate, true)
        assertEquals(PresetReverb.PRESET_PLATE, reverb.preset)
        chain.release()
    }

    // Helpers

    /** Enables the app in [mode] and creates the service as the system would after sync. */
    private fun startService(mode: SessionMode): PegelService {
        // sync must report STARTED and leave its start intent with the shadow. Building the
        // service from that same intent runs onCreate and then a first start command with startId
        // 1.
        runBlocking { repo.updateSettings { it.copy(enabled = true, mode = mode) } }
        assertEquals(StartResult.STARTED, ServiceStarter.sync(app, true))
        val started = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(PegelService::class.java, started).create().startCommand(0, 1)
        service = controller
        return controller.get()
    }

    /**
     * Builds the intent the system sends for a session, with the session id and package name as
     * extras.
     */
    private fun session(action: String, id: Int, pkg: String) = Intent(action)
        .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, id)
        .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, pkg)

    /**
     * Installs a package that has a label, so the status title has a name to show for the player.
     */
    private fun installApp(pkg: String, label: String) {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    nonLocalizedLabel = label
                }
            },
        )
    }

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Reads a notification extra as plain text, or null when it is absent.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    private fun statusTitle() = notification(Notifications.ID_STATUS)?.text(Notification.EXTRA_TITLE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds; the repository's writes run on other threads. */
    private fun settle(condition: () -> Boolean) {
        // The deadline is ten seconds in nanoseconds. Sleeping 10 ms between checks gives the
        // repository's threads time before the looper is idled again.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (true) {
            idle()
            if (condition()) return
            check(System.nanoTime() < deadline) { "condition not met within 10 s" }
            Thread.sleep(10)
        }
    }

    /**
     * BUDS is shared by the tests that bind and connect a Bluetooth output, so its key and name
     * are the same in each.
     */
    private companion object {
        const val PLAYER = "org.example.player"
        val BUDS = OutputDevice(DeviceKind.BLUETOOTH, "Buds")
    }
}
