/*
 * Tests the suggested-curve flow for connected outputs through MainActivity, and the naming rule
 * of repository.applySuggestion directly. The keys in these tests have the form TYPE:label, such
 * as BLUETOOTH:Garage Box. Each test reads the stored record for a key through output to see what
 * a step wrote: the chosen type, the suggestion status and the id of the profile tied to it. A
 * Bluetooth output connected before launch brings up the banner on the Sound screen. The Profiles
 * screen opens the same suggestion as a dialog for each listed output.
 */
package io.ellelio.pegel.ui.suggest

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import io.ellelio.pegel.gone
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.connectBluetooth
import io.ellelio.pegel.container
import io.ellelio.pegel.data.SUGGESTION_DISMISSED
import io.ellelio.pegel.data.SUGGESTION_DONE
import io.ellelio.pegel.device.DeviceType
import io.ellelio.pegel.device.OutputDevice
import io.ellelio.pegel.device.startCurveDb
import io.ellelio.pegel.openTab
import io.ellelio.pegel.saveScreen
import io.ellelio.pegel.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Suggested curves: the Sound screen's banner for the connected output and the Profiles screen's dialog. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SuggestionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use reads the container of the app instance that is current at that moment
     * rather than one captured when the test object was made.
     */
    private val repo get() = app.container.repository

    /**
     * Each test starts with no stored devices or profiles, which the empty and single-profile
     * assertions rely on.
     */
    @Before
    fun reset() = clearStores()

    // The job

    @Test
    fun knownHeadphonesGetTheirCorrectionOrAnotherModels() {
        // Connected before launch, so an output is already there to suggest for when the screen
        // first composes.
        connectBluetooth("Nordik Aria 2")
        ActivityScenario.launch(MainActivity::class.java).use {
            val catalog = app.container.headphones
            // single fails unless each search finds exactly one model, which pins the queries to
            // the expected catalog entries.
            val aria = catalog.search("nordik aria 2").single()
            val velto = catalog.search("velto 500").single()
            val offer = app.getString(R.string.suggest_headphones_text, aria.name, aria.source)
            rule.shows(offer)
            rule.saveScreen("suggestion")
            rule.tap(R.string.suggest_apply)
            // Applying makes a profile named after the output, activates it and puts the model's
            // correction into the state.
            rule.waitFor { repo.activeProfile.value?.name == "Nordik Aria 2" }
            assertEquals(aria.correctionDb(), repo.state.value.gainsDb)
            val first = repo.activeProfile.value!!.id
            // The record now points at that profile and is marked done, which is why the banner's
            // title is gone.
            assertEquals(first to SUGGESTION_DONE, runBlocking { output(KEY) }.let { it.profileId to it.suggestion })
            rule.gone(app.getString(R.string.suggest_title_device, "Nordik Aria 2"))

            // The Profiles screen offers it again for that output, without "not now"; the search finds another model.
            rule.openTab(R.string.nav_profiles)
            val suggest = app.getString(R.string.devices_suggest)
            // The speaker is listed first, the headphones second.
            rule.waitFor { rule.onAllNodesWithText(suggest).fetchSemanticsNodes().size == 2 }
            // Index 1 picks the headphones' entry because of the order noted above.
            rule.onAllNodesWithText(suggest)[1].performScrollTo().performClick()
            rule.shows(offer)
            rule.text(R.string.suggest_not_now).assertDoesNotExist()
            rule.text(R.string.suggest_other_model).performClick()
            // A query that matches nothing shows the empty text, and performTextReplacement then
            // replaces zzz rather than appending to it.
            rule.text(R.string.suggest_search_hint).performTextInput("zzz")
            rule.shows(app.getString(R.string.suggest_search_empty))
            rule.text(R.string.suggest_search_hint).performTextReplacement("velto 500")
            rule.onNodeWithText(velto.name).performClick()
            // The output's name is already taken by the first profile, so the second one gets the
            // suffix 2, and the record moves to it.
            rule.waitFor { repo.activeProfile.value?.name == "Nordik Aria 2 2" }
            assertEquals(velto.correctionDb(), repo.state.value.gainsDb)
            assertEquals(repo.activeProfile.value!!.id, runBlocking { output(KEY) }.profileId)
            // Picking a model closes the dialog, so its close action is gone.
            rule.gone(app.getString(R.string.suggest_close))
        }
    }

    // The rules under it

    @Test
    fun anUnknownOutputIsAskedItsTypeAndNotNowPutsItAway() {
        connectBluetooth("Garage Box")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The name is not in the catalog, so the banner asks for the output's type first.
            val key = "BLUETOOTH:Garage Box"
            rule.shows(app.getString(R.string.suggest_ask_text))
            rule.tap(R.string.device_type_car)
            rule.shows(app.getString(R.string.suggest_start_text, app.getString(R.string.device_type_car)))
            // The chosen type is written to the record at once, before anything is applied.
            assertEquals(DeviceType.CAR.name, runBlocking { output(key) }.type)
            // Other type goes back to the choice, so speaker replaces car.
            rule.tap(R.string.suggest_other_type)
            rule.shows(app.getString(R.string.device_type_speaker_small))
            rule.tap(R.string.device_type_speaker_small)
            rule.shows(app.getString(R.string.suggest_start_text, app.getString(R.string.device_type_speaker_small)))
            rule.tap(R.string.suggest_not_now)
            rule.waitFor { runBlocking { output(key) }.suggestion == SUGGESTION_DISMISSED }
            rule.gone(app.getString(R.string.suggest_title_device, "Garage Box"))
            // Not now only marks the record dismissed and creates no profile.
            assertEquals(emptyList<Any>(), runBlocking { repo.profiles.first() })
        }
    }

    @Test
    fun aStartCurveForAnOutputThatIsNotPlayingLeavesTheSoundAlone() {
        // Nothing is connected here, so the suggest button tapped belongs to the phone's speaker.
        ActivityScenario.launch(MainActivity::class.java).use {
            val phone = app.getString(R.string.device_type_phone)
            rule.openTab(R.string.nav_profiles)
            rule.tap(R.string.devices_suggest)
            rule.shows(app.getString(R.string.suggest_start_text, phone))
            // The phone's own speaker is the one output whose type is never asked.
            rule.text(R.string.suggest_other_type).assertDoesNotExist()
            rule.text(R.string.suggest_apply).performClick()
            // Waits until some record has a profile, because the save runs asynchronously.
            rule.waitFor { runBlocking { repo.devices.first() }.any { it.profileId != null } }
            val made = runBlocking { repo.profiles.first() }.single()
            assertEquals(phone, made.name)
            assertEquals(startCurveDb(DeviceType.PHONE_SPEAKER), made.state.gainsDb)
            assertEquals(made.id, runBlocking { output(OutputDevice.SPEAKER_KEY) }.profileId)
            // The speaker isn't playing, so the profile is stored and tied to its record but not
            // activated, and the state keeps SoundState's default gains.
            assertNull(repo.activeProfile.value)
            assertEquals(SoundState().gainsDb, repo.state.value.gainsDb)
        }
    }

    @Test
    fun aSuggestedProfileIsNamedAfterTheOutputOrTheAppAndFitsTheLimit() = runBlocking {
        // startCurveDb returns a nullable curve, and car has one.
        val curve = startCurveDb(DeviceType.CAR)!!
        // Without a profile name the output's label names it, without either the app does.
        repo.applySuggestion("WIRED:Desk", "Desk", " ", curve)
        repo.applySuggestion("USB:", "", "", curve)
        // A taken name at the length limit is cut to make room for the number.
        val long = "L".repeat(40)
        // The first 40-character name is free and kept whole. The second is taken, so it comes
        // back as 36 L plus " 2", 38 characters.
        repo.applySuggestion("WIRED:$long", long, long, curve)
        val cut = repo.applySuggestion("USB:$long", long, long, curve)
        assertEquals(
            setOf("Desk", "Pegel", long, "L".repeat(36) + " 2"),
            repo.profiles.first().map { it.name }.toSet(),
        )
        // applySuggestion returns the new profile's id, which the record for that key now holds.
        assertEquals(cut, output("USB:$long").profileId)
    }

    // Helpers

    private suspend fun output(key: String) = repo.devices.first().single { it.key == key }

    private companion object {
        /**
         * The key of the headphones connected in the first test, built from the name passed to
         * connectBluetooth.
         */
        const val KEY = "BLUETOOTH:Nordik Aria 2"
    }
}
