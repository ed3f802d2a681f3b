/*
 * Drives the Sound screen through MainActivity and, after each UI step, waits on the repository's
 * state or settings flow for the result rather than trusting only what is drawn. One test walks a
 * fixed order of steps. A hand-moved band is saved under a name, after empty and duplicate names
 * are refused. A built-in preset is picked, the saved one is deleted, the curve is reset and bass
 * is switched on. Last, the master switch starts the service. Later steps rely on earlier ones,
 * such as the delete step needing the preset saved first, so they cannot be reordered freely.
 */
package io.ellelio.pegel.ui.sound

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.shows
import io.ellelio.pegel.text
import io.ellelio.pegel.tap
import io.ellelio.pegel.audio.BUILT_IN_PRESETS
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.container
import io.ellelio.pegel.service.PegelService
import io.ellelio.pegel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SoundScreenTest {
    /**
     * An empty rule launches nothing itself, so the test starts MainActivity with ActivityScenario
     * and the rule queries that activity's content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Clears the stores before each test, so no preset named Mine is left over to make the first
     * save a duplicate.
     */
    @Before
    fun reset() = clearStores()

    /** Scrolls the open preset list to [label]. */
    private fun showInList(label: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))

    @Test
    fun bandsPresetsEffectsAndMasterSwitch() {
        // use closes the scenario when the block ends, even when an assertion inside it fails.
        ActivityScenario.launch(MainActivity::class.java).use {
            val repo = app.container.repository
            // A band moved by hand makes the curve custom and offers to save it.
            rule.onNodeWithContentDescription(app.getString(R.string.eq_band_description, "62")).performScrollTo()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
            // The band labelled 62 sits at index 1 of gainsDb, so the wait checks that slot for
            // the 6 dB set through the slider.
            rule.waitFor { repo.state.value.gainsDb[1] == 6f }
            rule.text(R.string.eq_preset_custom).assertExists()

            rule.tap(R.string.eq_save_preset)
            rule.text(R.string.dialog_save).performClick()
            // Saving with the name field still empty is refused and the dialog stays open, so the
            // name can be typed and saved again.
            rule.shows(app.getString(R.string.error_name_empty), unmerged = true)
            rule.onNodeWithText(app.getString(R.string.dialog_name_label)).performTextInput("Mine")
            rule.text(R.string.dialog_save).performClick()
            // Saved presets get ids starting with custom:, so this waits for the new preset to
            // become the selected one.
            rule.waitFor { repo.state.value.presetId?.startsWith("custom:") == true }
            rule.text(R.string.eq_reset).assertExists()

            // Another change saved under the same name is refused.
            rule.onNodeWithContentDescription(app.getString(R.string.eq_band_description, "125")).performScrollTo()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(-3f) }
            // Moving a second band clears presetId, so the curve is unsaved again before the next
            // save.
            rule.waitFor { repo.state.value.presetId == null }
            rule.tap(R.string.eq_save_preset)
            rule.onNodeWithText(app.getString(R.string.dialog_name_label)).performTextInput("Mine")
            rule.text(R.string.dialog_save).performClick()
            // Mine was taken by the save above, so the same name is refused and cancel leaves
            // without saving.
            rule.shows(app.getString(R.string.error_name_duplicate), unmerged = true)
            rule.text(R.string.dialog_cancel).performClick()

            // The preset list: pick a built-in one, then delete the own one.
            rule.tap(R.string.eq_preset_custom)
            // The list only composes what is in view, so rock is scrolled into it before the
            // click.
            showInList(app.getString(R.string.preset_rock))
            rule.text(R.string.preset_rock).performClick()
            // The whole gain list must equal rock's built-in gains, band for band.
            rule.waitFor { repo.state.value.gainsDb == BUILT_IN_PRESETS.first { p -> p.id == "rock" }.gainsDb }
            rule.tap(R.string.preset_rock)
            showInList(app.getString(R.string.presets_group_own))
            rule.onNodeWithContentDescription(app.getString(R.string.presets_delete, "Mine")).performClick()
            // No node reading Mine is left once the deletion reached the list, and cancel then
            // closes it.
            rule.waitFor { rule.onAllNodesWithText("Mine").fetchSemanticsNodes().isEmpty() }
            rule.text(R.string.dialog_cancel).performClick()
            rule.tap(R.string.eq_reset)
            rule.waitFor { repo.state.value.presetId == "flat" }

            // The bass card's switch is found as the toggleable node that shares a parent with the
            // card's title.
            rule.onNode(isToggleable() and hasAnySibling(hasText(app.getString(R.string.card_bass))))
                .performScrollTo().performClick()
            rule.waitFor { repo.state.value.bassOn }

            // The master switch stores the setting and starts the service.
            rule.onNodeWithContentDescription(app.getString(R.string.sound_master_switch)).performClick()
            rule.waitFor { repo.settings.value.enabled }
            // Lets pending main-looper work run, so the service start is recorded before it is
            // read.
            rule.waitForIdle()
            // nextStartedService takes the earliest recorded start off Robolectric's list, so this
            // checks that the first service started is PegelService.
            assertEquals(PegelService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            // substring = true matches the status line whatever else it holds, as long as it names
            // the bass effect.
            rule.waitFor { rule.onAllNodesWithText(app.getString(R.string.status_effects, app.getString(R.string.card_bass)), substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
