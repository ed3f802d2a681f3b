/*
 * Drives the Profiles screen end to end under Robolectric and then checks the repository rules
 * beneath it. The long UI test launches MainActivity and acts through the Compose rule. It judges
 * each step by reading the repository's state flows, not only by what the screen shows. The four
 * shorter tests call the repository directly inside runBlocking. Every test starts from whatever
 * clearStores leaves in the @Before hook. The private helpers at the end wrap the name dialog, row
 * menus, output dropdowns, the document picker and one-shot snapshots of the repository's flows.
 */
package io.ellelio.pegel.ui.profiles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.text
import io.ellelio.pegel.tap
import io.ellelio.pegel.shows
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.connectBluetooth
import io.ellelio.pegel.container
import io.ellelio.pegel.data.BackupCodec
import io.ellelio.pegel.data.FILE_AUTHORITY
import io.ellelio.pegel.data.NameError
import io.ellelio.pegel.data.NameException
import io.ellelio.pegel.device.AutoApply
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.OutputDevice
import io.ellelio.pegel.disconnect
import io.ellelio.pegel.openTab
import io.ellelio.pegel.saveScreen
import io.ellelio.pegel.waitFor
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Profiles screen: profiles saved, switched, changed, renamed, shared, imported and deleted; outputs bound to them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilesTest {
    /**
     * An empty compose rule hosts no activity of its own: each UI test launches MainActivity
     * through ActivityScenario, and the rule then finds that activity's compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so the repository is looked up on every access instead of being captured once when
     * the test instance is built.
     */
    private val repo get() = app.container.repository

    @Before
    fun reset() = clearStores()

    // The job

    @Test
    fun profilesAreKeptSharedAndBoundToOutputs() {
        // use closes the scenario when the block ends, even when an assertion throws, so the
        // activity is torn down either way.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab(R.string.nav_profiles)
            // A new profile needs a name that is not taken.
            rule.tap(R.string.profiles_save_new)
            // Saving with the field still empty must keep the dialog open and show the empty-name
            // error under the field.
            rule.text(R.string.dialog_save).performClick()
            showsError(R.string.error_name_empty)
            nameField().performTextInput("Home")
            saveName()
            // A profile that has just been saved becomes the active one.
            rule.waitFor { repo.activeProfile.value?.name == "Home" }
            rule.tap(R.string.profiles_save_new)
            nameField().performTextInput("Home")
            rule.text(R.string.dialog_save).performClick()
            // "Home" already exists, so the same name is refused and the dialog stays open.
            showsError(R.string.error_name_duplicate)
            // Replacement swaps the whole field, so the name becomes "Night" rather than
            // "HomeNight".
            nameField().performTextReplacement("Night")
            saveName()
            rule.waitFor { repo.activeProfile.value?.name == "Night" }

            // Switch back, change a band: the banner saves the change, then discards the next one.
            rule.shows("Night")
            // The list may have pushed the row out of view, so it is scrolled into place before
            // the click.
            rule.onNodeWithText("Home").performScrollTo().performClick()
            rule.waitFor { repo.activeProfile.value?.name == "Home" }
            // The 62 Hz band is index 1 of gainsDb, which the assertion after saving reads; the
            // 125 Hz band below is index 2.
            moveBand("62", 6f)
            // The banner title carries the profile's name and shows only while the working sound
            // differs from the stored one.
            rule.text(R.string.profiles_changed_title, "Home").assertExists()
            rule.tap(R.string.profiles_save_changes)
            rule.waitFor { !repo.modified.value }
            // Reads the stored profile from the flow, so this proves the change was written and
            // not only held in the working sound.
            assertEquals(6f, runBlocking { profile("Home").state.gainsDb[1] })
            moveBand("125", -3f)
            rule.tap(R.string.profiles_discard)
            // Discarding clears the modified flag and restores the stored 0 dB, and either may
            // land first, so both are awaited together.
            rule.waitFor { !repo.modified.value && repo.state.value.gainsDb[2] == 0f }
            rule.text(R.string.profiles_changed_title, "Home").assertDoesNotExist()

            menu("Home", R.string.profiles_rename)
            nameField().performTextReplacement("Living room")
            saveName()
            rule.waitFor { repo.activeProfile.value?.name == "Living room" }

            // Sharing hands a chooser a content URI of the FileProvider whose file holds the profile.
            menu("Living room", R.string.profiles_share)
            // The chooser is started from the application context, so its record is on the
            // application shadow. peek only polls without taking it, and nextStartedActivity then
            // takes it.
            rule.waitFor { shadowOf(app).peekNextStartedActivity() != null }
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the real send intent in EXTRA_INTENT, and that intent carries the
            // profile file's URI in EXTRA_STREAM.
            val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // Comparing the scheme and authority as a pair gives one failure message that shows
            // both.
            assertEquals("content" to FILE_AUTHORITY, uri.scheme to uri.authority)
            // The file is read through the content resolver, the same way a receiving app would
            // read it, and it must decode as a profile.
            val shared = BackupCodec.decodeProfile(read(uri)).getOrThrow()
            assertEquals("Living room", shared.name)
            assertEquals(runBlocking { profile("Living room").state }, shared.state)

            // The same file imported back arrives under a free name; a backup file is refused.
            pick(scenario, uri)
            // "Living room" is taken, so the imported copy gets the suffix " (2)".
            rule.shows("Living room (2)")
            // The snackbar that reports it covers the Import button until it goes.
            rule.shows(app.getString(R.string.profiles_imported))
            // Without this wait, the next tap on Import could land on the snackbar instead of the
            // button.
            rule.waitFor { rule.onAllNodesWithText(app.getString(R.string.profiles_imported)).fetchSemanticsNodes().isEmpty() }
            // A full backup is the wrong kind of file for a profile import, so the screen reports
            // it in an error dialog, which Cancel then closes.
            val backup = File.createTempFile("backup", ".json").apply { writeText(runBlocking { repo.backupText() }) }
            pick(scenario, Uri.fromFile(backup))
            rule.shows(app.getString(R.string.backup_error_kind_profile))
            rule.text(R.string.dialog_cancel).performClick()

            menu("Night", R.string.profiles_delete)
            // The delete confirmation names the profile, and only its own Delete button removes
            // it.
            rule.text(R.string.profiles_delete_title, "Night").assertExists()
            rule.text(R.string.profiles_delete).performClick()
            rule.waitFor { runBlocking { names() } == setOf("Living room", "Living room (2)") }

            // Outputs: the speaker (listed first) and a connected Bluetooth one get a profile each.
            val (living, copy) = runBlocking { profile("Living room").id to profile("Living room (2)").id }
            // The returned handle is what disconnect takes later to drop the same output.
            val buds = connectBluetooth("Buds")
            rule.shows(app.getString(R.string.devices_connected))
            // The speaker is listed first, so the first button that reads "no profile" belongs to
            // it.
            bind(app.getString(R.string.devices_no_profile), "Living room")
            rule.waitFor { runBlocking { bindings() } == mapOf(OutputDevice.SPEAKER_KEY to living) }
            // With the speaker now bound, the first button that still reads "no profile" is the
            // one for Buds.
            bind(app.getString(R.string.devices_no_profile), "Living room (2)")
            rule.waitFor { runBlocking { bindings() }["BLUETOOTH:Buds"] == copy }
            // The profile row names the output it is bound to.
            rule.shows(app.getString(R.string.profiles_bound_to, "Buds"))
            rule.saveScreen("profiles")
            // Choosing "no profile" on the speaker's button leaves its key with a null binding.
            bind("Living room", app.getString(R.string.devices_no_profile))
            rule.waitFor { runBlocking { bindings() }[OutputDevice.SPEAKER_KEY] == null }
            // Only an output that is not connected can be forgotten.
            disconnect(buds)
            // The forget button is looked up by its content description, which names the output
            // and appears only once Buds is no longer connected.
            val forget = app.getString(R.string.devices_forget, "Buds")
            rule.waitFor { rule.onAllNodesWithContentDescription(forget).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription(forget).performScrollTo().performClick()
            // Forgetting removes both the stored binding and the output's row.
            rule.waitFor { "BLUETOOTH:Buds" !in runBlocking { bindings() } }
            rule.waitFor { rule.onAllNodesWithText("Buds").fetchSemanticsNodes().isEmpty() }
        }
    }

    // The rules under it

    @Test
    fun renamingKeepsNamesUniqueButMayKeepItsOwn() = runBlocking {
        // The surrounding spaces are trimmed, as the final name set shows.
        val home = repo.saveAsProfile(" Home ").getOrThrow()
        val night = repo.saveAsProfile("Night").getOrThrow()
        // Renaming a profile to its own name is no clash with itself.
        assertTrue(repo.renameProfile(home, "Home").isSuccess)
        // " Night" trims to "Night", which another profile holds, so the rename fails with
        // DUPLICATE.
        assertEquals(NameError.DUPLICATE, nameError(repo.renameProfile(home, " Night")))
        // A name of only spaces trims to nothing and fails with EMPTY.
        assertEquals(NameError.EMPTY, nameError(repo.renameProfile(night, "   ")))
        // The active profile takes its new name at once, cut to the longest allowed.
        assertTrue(repo.renameProfile(night, "N".repeat(45)).isSuccess)
        // "Night" was the last profile saved, so it is the active one, and its 45 characters are
        // cut to 40.
        assertEquals("N".repeat(40), repo.activeProfile.value?.name)
        assertEquals(setOf("Home", "N".repeat(40)), names())
    }

    @Test
    fun anImportedProfileTakesTheNextFreeNameAndLeavesTheSoundAlone() = runBlocking {
        // Ten band gains, one for each band of a SoundState.
        val sound = SoundState(gainsDb = listOf(3f, 2f, 1f, 0f, 0f, 0f, 0f, 1f, 2f, 3f))
        val studio = BackupCodec.encodeProfile("Studio", sound)
        repo.saveAsProfile("Studio").getOrThrow()
        val active = repo.activeProfile.value
        // The first import becomes "Studio (2)", and the second, whose id is kept, becomes "Studio
        // (3)".
        repo.importProfile(studio).getOrThrow()
        val third = repo.importProfile(studio).getOrThrow()
        assertEquals(sound.gainsDb, profile("Studio (3)").also { assertEquals(third, it.id) }.state.gainsDb)
        // A name at the length limit is cut to make room for the number.
        val long = BackupCodec.encodeProfile("L".repeat(40), sound)
        repo.importProfile(long).getOrThrow()
        repo.importProfile(long).getOrThrow()
        // "L" × 40 is taken and a suffix may not push the name past 40, so the name keeps 36
        // letters plus " (2)", which makes 36 + 4 = 40.
        assertEquals(setOf("Studio", "Studio (2)", "Studio (3)", "L".repeat(40), "L".repeat(36) + " (2)"), names())
        assertEquals(active, repo.activeProfile.value)
        // Importing only adds profiles: the active profile and the working sound, still at default
        // gains, are untouched.
        assertEquals(SoundState().gainsDb, repo.state.value.gainsDb)
    }

    @Test
    fun theActiveProfileIsChangedOnlyWhileItDiffersAndDeletingItDetachesTheSound() = runBlocking {
        val car = repo.saveAsProfile("Car").getOrThrow()
        repo.bindDevice("BLUETOOTH:Car", car)
        repo.update { it.copy(gainsDb = it.gainsDb.mapIndexed { i, g -> if (i == 0) 4f else g }) }
        // "Car" was saved from the default sound with band 0 at 0 dB, so 4 dB there counts as a
        // change.
        assertTrue(repo.modified.value)
        // Moving the band back to its stored value is no change.
        repo.update { it.copy(gainsDb = it.gainsDb.mapIndexed { i, g -> if (i == 0) 0f else g }) }
        // modified compares the working sound with the stored profile, so it is no one-way flag
        // that stays set.
        assertFalse(repo.modified.value)
        repo.update { it.copy(gainsDb = it.gainsDb.mapIndexed { i, g -> if (i == 0) 4f else g }) }
        repo.deleteProfile(car)
        // Deleting the active profile leaves no active profile and nothing to differ from, but the
        // working 4 dB stays in the sound.
        assertNull(repo.activeProfile.value)
        assertFalse(repo.modified.value)
        assertEquals(4f, repo.state.value.gainsDb[0])
        // The binding to the deleted profile goes too.
        assertNull(repo.profileForDevice("BLUETOOTH:Car"))
    }

    @Test
    fun anOutputSwitchesTheProfileOnlyWhileBound() = runBlocking {
        val auto = AutoApply(repo)
        val buds = OutputDevice(DeviceKind.BLUETOOTH, "Buds")
        val home = repo.saveAsProfile("Home").getOrThrow()
        repo.saveAsProfile("Other").getOrThrow()
        // Binding and then unbinding with null leaves Buds with no profile.
        repo.bindDevice(buds.key, home)
        repo.bindDevice(buds.key, null)
        // An unbound output applies nothing, so onActiveDevice returns null and "Other", saved
        // last, stays active.
        assertNull(auto.onActiveDevice(buds))
        assertEquals("Other", repo.activeProfile.value?.name)
        // A forgotten output comes back unbound.
        auto.onActiveDevice(OutputDevice(DeviceKind.SPEAKER, ""))
        repo.bindDevice(buds.key, home)
        repo.forgetDevice(buds.key)
        // After forget, Buds is unbound again even though it was bound to "Home" just before.
        assertNull(auto.onActiveDevice(buds))
        assertEquals("Other", repo.activeProfile.value?.name)
        // Both outputs are known and neither is bound, so both keys map to null.
        assertEquals(mapOf(OutputDevice.SPEAKER_KEY to null, buds.key to null), bindings())
    }

    // Helpers

    /** Waits for a text field's supporting text, which the field's merged node hides. */
    private fun showsError(id: Int) = rule.shows(app.getString(id), unmerged = true)

    /**
     * The name dialog's text field, found by its label.
     */
    private fun nameField() = rule.text(R.string.dialog_name_label)

    /** Saves the name dialog's name and waits for the dialog to close. */
    private fun saveName() {
        rule.text(R.string.dialog_save).performClick()
        // The dialog is closed once its name label is no longer on screen.
        rule.waitFor { rule.onAllNodesWithText(app.getString(R.string.dialog_name_label)).fetchSemanticsNodes().isEmpty() }
    }

    /** Picks [item] from the options menu of the profile [name]. */
    private fun menu(name: String, item: Int) {
        // The content description includes the profile's name, so each row's menu button can be
        // told apart.
        val options = app.getString(R.string.profiles_menu, name)
        rule.waitFor { rule.onAllNodesWithContentDescription(options).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(options).performScrollTo().performClick()
        rule.text(item).performClick()
    }

    /** Opens the first output's profile button that reads [current] and picks [choice]. */
    private fun bind(current: String, choice: String) {
        // Limiting the match to buttons skips profile rows and other texts with the same words,
        // and [0] takes the first output in list order.
        rule.onAllNodes(hasText(current) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0]
            .performScrollTo().performClick()
        // Limiting the match to the popup picks the dropdown entry and not a profile row with the
        // same name.
        rule.onNode(hasText(choice) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Moves the band at [hz] on the Sound screen and comes back. */
    private fun moveBand(hz: String, db: Float) {
        rule.openTab(R.string.nav_sound)
        // SetProgress takes the value in dB, as the stored 6f gain after saving shows.
        rule.onNodeWithContentDescription(app.getString(R.string.eq_band_description, hz)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(db) }
        // Waits until the move has reached the repository before switching tabs.
        rule.waitFor { repo.modified.value }
        rule.openTab(R.string.nav_profiles)
    }

    /** Answers the document picker that the Import button opened with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        rule.tap(R.string.profiles_import)
        scenario.onActivity { activity ->
            // The chooser started earlier is listed among these too.
            val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            // Answers that request with RESULT_OK and the chosen URI as data, as a real picker
            // would.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Reads the whole stream and decodes it as UTF-8 text.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    /**
     * Null when the call succeeded or failed with anything other than a NameException.
     */
    private fun nameError(result: Result<*>) = (result.exceptionOrNull() as? NameException)?.error

    /**
     * Takes the first emission as a snapshot, and a set makes the check ignore row order.
     */
    private suspend fun names() = repo.profiles.first().map { it.name }.toSet()

    /**
     * single throws unless exactly one profile has this name.
     */
    private suspend fun profile(name: String) = repo.profiles.first().single { it.name == name }

    /**
     * Maps each known output key to its profile id, which is null when the output is unbound.
     */
    private suspend fun bindings() = repo.devices.first().associate { it.key to it.profileId }
}
