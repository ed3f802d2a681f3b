/*
 * A Robolectric UI test that launches MainActivity through the package's launcher intent and
 * drives it with an empty Compose rule, which attaches to whatever activity ActivityScenario
 * starts rather than launching one itself. One scenario checks a text on each tab, switches the
 * theme to dark in settings, opens help and goes back; a second scenario then checks that the dark
 * mode is still stored.
 */
package io.ellelio.pegel

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.ui.theme.ThemeMode
import io.ellelio.pegel.ui.theme.ThemeSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does (PegelApp, then the manifest's launcher activity), saves the
 * Sound screen as a PNG and goes through the three screens and help.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class LaunchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun reset() = clearStores()

    @Test
    fun launcherShowsTheScreensHelpAndKeepsTheTheme() {
        // The intent comes from the manifest's launcher entry; the !! fails the test if the
        // manifest declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            rule.onNodeWithText(app.getString(R.string.card_equalizer)).assertExists()
            rule.saveScreen("sound")

            rule.openTab(R.string.nav_profiles)
            rule.onNodeWithText(app.getString(R.string.profiles_save_new)).assertExists()

            rule.openTab(R.string.nav_settings)
            // performScrollTo is needed because settings entries can lie below the 800dp-tall
            // window set by @Config.
            rule.onNodeWithText(app.getString(R.string.appearance_dark)).performScrollTo().performClick()
            // The stored mode is polled rather than read once right after the click, since the
            // write may land later.
            rule.waitFor { runBlocking { ThemeSettings.mode(app).first() } == ThemeMode.DARK }
            rule.onNodeWithText(app.getString(R.string.settings_help_open)).performScrollTo().performClick()
            rule.onNodeWithText(app.getString(R.string.help_title)).assertExists()
            rule.onNodeWithContentDescription(app.getString(R.string.nav_back)).performClick()
            rule.onNodeWithText(app.getString(R.string.settings_help_open)).assertExists()
        }
        // The chosen theme survives a restart of the activity.
        ActivityScenario.launch<MainActivity>(launch).use {
            // Read after the first scenario was closed by use, in a freshly launched activity.
            assertEquals(ThemeMode.DARK, runBlocking { ThemeSettings.mode(app).first() })
            rule.saveScreen("sound-dark")
        }
    }
}
