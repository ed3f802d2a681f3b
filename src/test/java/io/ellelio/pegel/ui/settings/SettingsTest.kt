/*
 * Tests the Settings screen and the normalizing of the settings it writes. One UI test changes
 * rows through taps and dropdowns, waits for the repository's settings to equal the expected
 * value, and then checks that the Sound screen's headroom and cards follow. Another turns
 * Robolectric's activity checking on and off: first every link must end in the open-failed
 * snackbar, then each link must start its exact intent. The last test calls changeSettings twice
 * in one scope. It checks the normalized result both in the repository and in a fresh
 * SettingsStore reading the same DataStore.
 */
package io.ellelio.pegel.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings.ACTION_APP_LOCALE_SETTINGS
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.provider.Settings.EXTRA_APP_PACKAGE
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.text
import io.ellelio.pegel.tap
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.Tuning
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.container
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.data.SettingsStore
import io.ellelio.pegel.openTab
import io.ellelio.pegel.saveScreen
import io.ellelio.pegel.settingsDataStore
import io.ellelio.pegel.ui.about.AboutLinks
import io.ellelio.pegel.ui.sound.gainLabel
import io.ellelio.pegel.ui.theme.ThemeSettings
import io.ellelio.pegel.waitFor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo get() = app.container.repository

    @Before
    fun reset() = clearStores()

    /** Opens the dropdown of the row titled [row] and picks [option]. */
    private fun choose(row: Int, option: String) {
        // Tapping the row's title opens its dropdown, and the option is then clicked by its text.
        rule.tap(row)
        rule.onNodeWithText(option).performScrollTo().performClick()
    }

    /**
     * Checks once without waiting.
     */
    private fun shown(label: String) = rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun changedSettingsReachTheSoundScreen() {
        runBlocking {
            repo.updateSettings { it.copy(enabled = true) }
            // Band index 2 is the 125 Hz band, set to +6 dB, with bass switched on at the default
            // settings.
            repo.update { it.withGain(2, 6f).copy(bassOn = true) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Bass 0.5 × 15 dB on the bands below 80 Hz; the +6 dB band at 125 Hz stays under it.
            rule.text(R.string.status_headroom, gainLabel(-7.5f)).assertExists()
            // At default settings the reverb card is hidden.
            rule.text(R.string.card_reverb).assertDoesNotExist()

            rule.openTab(R.string.nav_settings)
            rule.tap(R.string.settings_mode_global)
            // Each option is found by its unit-formatted label, so the value 50 appears as the ms
            // string the row shows.
            choose(R.string.settings_frame, app.getString(R.string.unit_ms, 50))
            choose(R.string.settings_bass_cutoff, app.getString(R.string.unit_hz, 150))
            choose(R.string.settings_bass_max, app.getString(R.string.unit_db, 30))
            choose(R.string.settings_loudness_max, app.getString(R.string.unit_db, 10))
            rule.tap(R.string.settings_show_reverb)
            rule.tap(R.string.settings_show_balance)
            // Tapping the boot row turns startOnBoot off, as the expected value below shows.
            rule.tap(R.string.settings_boot)
            rule.saveScreen("settings")
            // Dynamic colour is kept in ThemeSettings, not in Settings, so it is checked on its
            // own.
            rule.tap(R.string.appearance_dynamic_title)
            val wanted = Settings(
                enabled = true, mode = SessionMode.GLOBAL_ONLY, tuning = Tuning(150, 30, 10),
                showReverb = true, showBalance = true, frameDurationMs = 50, startOnBoot = false,
            )
            // The writes arrive asynchronously, so the test waits for the whole expected value
            // instead of checking each tap.
            rule.waitFor { repo.settings.value == wanted }
            rule.waitFor { runBlocking { ThemeSettings.dynamicColor(app).first() } }

            // The 125 Hz band now lies under the cut-off and takes 0.5 × 30 dB of bass on top.
            rule.openTab(R.string.nav_sound)
            // 6 dB from the band plus 0.5 × 30 = 15 dB of bass makes 21 dB, shown as −21 dB of
            // headroom.
            rule.text(R.string.status_headroom, gainLabel(-21f)).assertExists()
            rule.text(R.string.card_reverb).assertExists()
            rule.text(R.string.card_balance).assertExists()
        }
    }

    @Test
    fun linksOpenTheirPagesOrSayNothingCanOpenThem() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab(R.string.nav_settings)
            val system = shadowOf(app)
            val failed = app.getString(R.string.open_failed)
            // Without an app for them, a system page and a web link each end in the snackbar.
            system.checkActivities(true)
            for (link in listOf(app.getString(R.string.settings_battery_action), app.getString(R.string.about_donate))) {
                rule.tap(link)
                rule.waitFor { shown(failed) }
                // The failed start left no started intent behind.
                assertNull(system.nextStartedActivity)
                // Waits for the snackbar to go, so the next link's snackbar is not mistaken for
                // this one.
                rule.waitFor { !shown(failed) }
            }
            // With checking off, every started intent is recorded whether or not anything resolves
            // it.
            system.checkActivities(false)

            fun opened(label: String): Intent {
                rule.tap(label)
                rule.waitForIdle()
                // Takes the most recent started intent off the shadow, so each call sees only its
                // own link.
                return system.nextStartedActivity
            }
            // The battery and language pages address the app by a package: URI, while
            // notifications name it in EXTRA_APP_PACKAGE.
            val own = Uri.parse("package:${app.packageName}")
            opened(app.getString(R.string.settings_battery_action)).let {
                assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
                assertEquals(own, it.data)
            }
            opened(app.getString(R.string.settings_notifications)).let {
                assertEquals(ACTION_APP_NOTIFICATION_SETTINGS, it.action)
                assertEquals(app.packageName, it.getStringExtra(EXTRA_APP_PACKAGE))
            }
            opened(app.getString(R.string.settings_language)).let {
                assertEquals(ACTION_APP_LOCALE_SETTINGS, it.action)
                assertEquals(own, it.data)
            }
            mapOf(
                app.getString(R.string.about_made_by, AboutLinks.AUTHOR) to AboutLinks.WEBSITE_URL,
                app.getString(R.string.about_link_source) to AboutLinks.REPO_URL,
                app.getString(R.string.about_link_changelog) to AboutLinks.CHANGELOG_URL,
                app.getString(R.string.about_license, AboutLinks.LICENSE_NAME) to AboutLinks.LICENSE_URL,
                app.getString(R.string.about_autoeq, AboutLinks.AUTOEQ_LABEL) to AboutLinks.AUTOEQ_URL,
                app.getString(R.string.about_donate) to AboutLinks.donateUrl(),
            ).forEach { (label, url) ->
                val intent = opened(label)
                // The label is the failure message, so a wrong link names itself.
                assertEquals(label, Intent.ACTION_VIEW, intent.action)
                assertEquals(label, url, intent.dataString)
            }

            // Back from the system dialog with the exemption granted, the request button is gone.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            // Going back to STARTED and then to RESUMED runs a resume, which makes the screen read
            // the power state again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            // The row now reports the exemption in place of the request button.
            rule.text(R.string.settings_battery_exempt).assertExists()
            rule.text(R.string.settings_battery_action).assertDoesNotExist()
        }
    }

    @Test
    fun rowsWriteNormalizedSettingsThatOutliveTheProcess() = runBlocking {
        // coroutineScope returns only once both changes inside it have finished.
        coroutineScope {
            changeSettings(repo) { it.copy(tuning = Tuning(84, 33, 1), frameDurationMs = 5000, showReverb = true) }
            changeSettings(repo) { it.copy(mode = SessionMode.PLAYERS_ONLY) }
        }
        // Both changes land: the second one copies the first one's result, not the old settings.
        val wanted = Settings(mode = SessionMode.PLAYERS_ONLY, tuning = Tuning(80, 30, 5), showReverb = true, frameDurationMs = 1000)
        assertEquals(wanted, repo.settings.value)
        // A new SettingsStore reads the same DataStore, so this shows the value was written to
        // storage and not only held in memory.
        assertEquals(wanted, SettingsStore(app.settingsDataStore).read().settings)
    }
}
