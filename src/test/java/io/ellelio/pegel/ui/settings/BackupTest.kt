/*
 * Tests backing up and restoring the whole app, both through the Settings screen and through the
 * repository. The UI tests launch MainActivity. They answer its document pickers through the
 * activity's Robolectric shadow in pick, and they wait out snackbars with message. Results are
 * judged by comparing snapshots from everything(), which sorts profiles, presets and devices so
 * that row order cannot break equality. Other tests feed the repository raw texts and BackupData
 * values, then check the refusal wording and how importAll replaces and relinks the data.
 */
package io.ellelio.pegel.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.text
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Tuning
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.container
import io.ellelio.pegel.data.BackupCodec
import io.ellelio.pegel.data.BackupData
import io.ellelio.pegel.data.BackupDevice
import io.ellelio.pegel.data.BackupPreset
import io.ellelio.pegel.data.BackupProfile
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.openTab
import io.ellelio.pegel.saveScreen
import io.ellelio.pegel.waitFor
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class BackupTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo get() = app.container.repository

    @Before
    fun reset() = clearStores()

    /**
     * Checks once without waiting: true while at least one node shows the formatted string.
     */
    private fun shown(id: Int, vararg args: Any) =
        rule.onAllNodesWithText(app.getString(id, *args)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the snackbar [id], then for it to go, so the next message is not queued behind it. */
    private fun message(id: Int, vararg args: Any) {
        // Waiting for it to go as well keeps a later wait from matching this same message, or from
        // finding the next one queued behind it.
        rule.waitFor { shown(id, *args) }
        rule.waitFor { !shown(id, *args) }
    }

    /** Taps [button] of the backup card and answers the document picker it opens with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: Int, action: String, uri: Uri?) {
        // The backup card may lie below the fold, hence the scroll before the click.
        rule.text(button).performScrollTo().performClick()
        // Lets the click's request reach the shadow before it is read.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            // A null URI stands for leaving the picker, which is answered with RESULT_CANCELED and
            // no data.
            val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(started.intent, result, uri?.let { Intent().setData(it) })
        }
        // Lets the screen handle the result before the test goes on.
        rule.waitForIdle()
    }

    private fun restore(scenario: ActivityScenario<MainActivity>, uri: Uri?) =
        pick(scenario, R.string.backup_restore, Intent.ACTION_OPEN_DOCUMENT, uri)

    private fun confirm() =
        rule.onNode(hasText(app.getString(R.string.backup_confirm_action)) and hasAnyAncestor(isDialog())).performClick()

    /** Everything a backup carries, in an order that does not depend on row order. */
    private fun everything(): BackupData = runBlocking { repo.exportAll() }.let { d ->
        d.copy(profiles = d.profiles.sortedBy { it.name }, presets = d.presets.sortedBy { it.name }, devices = d.devices.sortedBy { it.key })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportChangeEverythingAndRestore() {
        val rock = runBlocking {
            // Bass on before "Rock" is saved, so Rock stores it, and band 3 at 4.5 dB goes into
            // "Jazz", which is saved last and is therefore active.
            repo.update { it.copy(bassOn = true) }
            val rock = repo.saveAsProfile("Rock").getOrThrow()
            repo.update { it.withGain(3, 4.5f) }
            repo.saveAsProfile("Jazz").getOrThrow()
            repo.savePreset("Mine", List(10) { -1.5f })
            repo.bindDevice("BLUETOOTH:Buds", rock)
            repo.updateSettings {
                // Every field set here differs from a fresh Settings, so a restore that dropped
                // any of them would fail the comparison.
                it.copy(mode = SessionMode.PLAYERS_ONLY, tuning = Tuning(120, 10, 25), showReverb = true, frameDurationMs = 50, startOnBoot = false)
            }
            rock
        }
        // The snapshot is taken before export and is the value the restore must bring back.
        val saved = everything()
        val file = File(app.cacheDir, "backup.json")
        val uri = Uri.fromFile(file)
        // Closing a written file descriptor needs java.io opened to Robolectric on Java 17, so
        // the document's stream is handed over directly.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab(R.string.nav_settings)
            // Export asks for a new document with CREATE_DOCUMENT and gets this file's URI back.
            pick(scenario, R.string.backup_export, Intent.ACTION_CREATE_DOCUMENT, uri)
            message(R.string.backup_exported)

            runBlocking {
                // Every part of the backup is changed before the restore: profiles, active name,
                // sound, presets, bindings and settings.
                repo.deleteProfile(rock)
                repo.renameProfile(repo.activeProfile.value!!.id, "Blues").getOrThrow()
                repo.update { SoundState() }
                // single asserts that "Mine" is the only custom preset at this point.
                repo.deletePreset(repo.customPresets.first().single().id)
                repo.savePreset("Other", List(10) { 3f })
                repo.forgetDevice("BLUETOOTH:Buds")
                repo.bindDevice("USB:dac", repo.activeProfile.value!!.id)
                // A fresh Settings with only the switch on, which the restore must keep.
                repo.updateSettings { Settings(enabled = true) }
            }
            restore(scenario, uri)
            // A restore asks for confirmation before it replaces anything.
            rule.text(R.string.backup_confirm_text).assertExists()
            confirm()
            rule.waitFor { shown(R.string.backup_restored) }
            rule.saveScreen("backup")
        }
        // All of it is back, only the on/off switch stays as it is now.
        assertEquals(saved.copy(settings = saved.settings.copy(enabled = true)), everything())
        // The Buds binding is relinked to "Rock", and "Jazz" is active again with the restored
        // sound matching it.
        assertEquals("Rock", runBlocking { repo.profileForDevice("BLUETOOTH:Buds") }?.name)
        assertEquals("Jazz", repo.activeProfile.value?.name)
        assertFalse(repo.modified.value)
    }

    @Test
    fun noRestoreWithoutAReadableFileAndAConfirmation() {
        runBlocking { repo.saveAsProfile("Rock").getOrThrow() }
        val before = everything()
        // The backup text is written while the only profile is still named "Rock".
        val backup = File(app.cacheDir, "backup.json").apply { writeText(runBlocking { repo.backupText() }) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab(R.string.nav_settings)
            // The rename runs with the screen open, so any restore that went through would undo
            // it.
            runBlocking { repo.renameProfile(repo.activeProfile.value!!.id, "Jazz") }
            // Leaving the picker or the dialog does nothing.
            restore(scenario, null)
            // A cancelled pick opens no confirmation dialog.
            rule.text(R.string.backup_confirm_title).assertDoesNotExist()
            restore(scenario, Uri.fromFile(backup))
            rule.text(R.string.dialog_cancel).performClick()
            rule.text(R.string.backup_confirm_title).assertDoesNotExist()
            // Cancelling the dialog leaves the renamed profile as it is.
            assertEquals("Jazz", repo.activeProfile.value?.name)

            // A missing file is only read after the confirmation, so the read error comes after
            // confirm.
            restore(scenario, Uri.fromFile(File(app.cacheDir, "gone.json")))
            confirm()
            message(R.string.backup_error_read)
            // The folder does not exist, so writing fails and the export reports it.
            pick(scenario, R.string.backup_export, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(File(app.cacheDir, "no/dir/x.json")))
            message(R.string.backup_export_failed)
        }
        // Nothing was restored: the state differs from the start only by the rename, and the
        // backup names the active profile rather than giving its id.
        assertEquals(before.copy(profiles = listOf(before.profiles.single().copy(name = "Jazz")), activeProfile = "Jazz"), everything())
    }

    @Test
    fun refusedFilesSayWhyAndChangeNothing() = runBlocking {
        repo.savePreset("Mine", List(10) { 1f })
        repo.saveAsProfile("Rock").getOrThrow()
        val before = everything()
        // Format 2 is newer than this reader, and the message names the format number.
        val newer = """{"app":"pegel","format":2,"kind":"backup"}"""
        mapOf(
            "" to app.getString(R.string.backup_error_empty),
            "Rock = +3 dB" to app.getString(R.string.backup_error_not_json),
            """{"app":"other","format":1,"kind":"backup","profiles":[]}""" to app.getString(R.string.backup_error_not_pegel),
            BackupCodec.encodeProfile("Jazz", SoundState()) to app.getString(R.string.backup_error_kind_backup),
            newer to app.getString(R.string.backup_error_newer, 2),
        ).forEach { (file, wanted) ->
            val error = repo.restoreFrom(file).exceptionOrNull()
            // The file text is the failure message, so a failing case shows which input broke.
            assertEquals(file, wanted, backupErrorText(app, error, backup = true))
            // A refused file must leave every part of the state as it was.
            assertEquals(file, before, everything())
        }
        // The same refusals on the Profiles screen word the wrong kind the other way round.
        val backupFile = repo.backupText()
        // The Profiles screen turns away a full backup with the profile-kind message, the mirror
        // of a profile file refused here.
        assertEquals(
            app.getString(R.string.backup_error_kind_profile),
            backupErrorText(app, repo.importProfile(backupFile).exceptionOrNull(), backup = false),
        )
        // Any failure that is not one of the codec's refusals is worded as a read error.
        assertEquals(app.getString(R.string.backup_error_read), backupErrorText(app, IllegalStateException(), backup = true))
    }

    @Test
    fun importReplacesEverythingInOneGoAndRelinksByName() = runBlocking {
        // The switch is on before the import, and it stays on although the backup says off.
        repo.updateSettings { it.copy(enabled = true) }
        // "Old", "USB:old" and "Old preset" exist only before the import, so their absence
        // afterwards shows that the import replaces rather than merges.
        repo.bindDevice("USB:old", repo.saveAsProfile("Old").getOrThrow())
        repo.savePreset("Old preset", List(10) { 1f })
        val rock = SoundState(bassOn = true)
        val working = SoundState(loudnessOn = true, balance = 0.5f)
        val backup = BackupData(
            profiles = listOf(
                BackupProfile("Rock", rock),
                BackupProfile(" rock ", SoundState(virtualizerOn = true)),
                BackupProfile("Jazz", SoundState()),
            ),
            presets = listOf(BackupPreset("Mine", List(10) { 2f }), BackupPreset("MINE", List(10) { -2f })),
            devices = listOf(BackupDevice("BLUETOOTH:Buds", "Buds", " ROCK "), BackupDevice("USB:dac", "DAC", "Gone")),
            settings = Settings(enabled = false, mode = SessionMode.GLOBAL_ONLY, showBalance = true),
            working = working,
            activeProfile = "Nobody",
        )
        // importAll takes a BackupData directly, with no file and no confirmation.
        repo.importAll(backup)

        val now = everything()
        // " rock " trims and matches "Rock" without regard to case, so only the first of the two
        // is kept along with its sound, and sorting puts Jazz first.
        assertEquals(listOf(BackupProfile("Jazz", SoundState()), BackupProfile("Rock", rock)), now.profiles)
        // "MINE" matches "Mine" without regard to case, so the second preset is dropped.
        assertEquals(listOf(BackupPreset("Mine", List(10) { 2f })), now.presets)
        // " ROCK " relinks to "Rock" by the same trimmed, case-free match, and "Gone" names no
        // profile, so the DAC is left unbound.
        assertEquals(listOf(BackupDevice("BLUETOOTH:Buds", "Buds", "Rock"), BackupDevice("USB:dac", "DAC", null)), now.devices)
        assertEquals(backup.settings.copy(enabled = true), now.settings)
        // An active name that matches no profile loads the working sound unbound.
        assertEquals(working, now.working)
        assertNull(now.activeProfile)

        // "rock" finds "Rock", and since the working sound equals that profile's sound, nothing
        // counts as modified.
        repo.importAll(backup.copy(activeProfile = "rock", working = rock))
        assertEquals("Rock", repo.activeProfile.value?.name)
        assertFalse(repo.modified.value)
    }
}
