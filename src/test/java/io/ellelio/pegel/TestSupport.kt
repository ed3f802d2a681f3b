package io.ellelio.pegel

import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import io.ellelio.pegel.ui.theme.themeDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The app as Robolectric started it from the manifest. */
val app: PegelApp get() = ApplicationProvider.getApplicationContext()

/**
 * The DataStores are process-wide singletons that outlive one test's application: empty them
 * before the container is built, so each test starts from the defaults.
 */
fun clearStores() { runBlocking {
    app.settingsDataStore.edit { it.clear() }
    app.themeDataStore.edit { it.clear() }
} }

/** Saves what the screen shows as target/screens/[name].png and prints where. */
fun ComposeTestRule.saveScreen(name: String): File {
    val file = File("target/screens/$name.png").absoluteFile
    file.parentFile.mkdirs()
    file.outputStream().use { onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: $file")
    return file
}

/** The node showing the string [id], formatted with [args]. */
fun ComposeTestRule.text(id: Int, vararg args: Any) = onNodeWithText(app.getString(id, *args))

/** Taps what shows [label], scrolled into view first. */
fun ComposeTestRule.tap(label: String) = onNodeWithText(label).performScrollTo().performClick()

fun ComposeTestRule.tap(id: Int, vararg args: Any) = tap(app.getString(id, *args))

/** Waits until some node shows [text]; a text field's supporting text is only in the unmerged tree. */
fun ComposeTestRule.shows(text: String, unmerged: Boolean = false) =
    waitFor { onAllNodesWithText(text, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text]. */
fun ComposeTestRule.gone(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Opens a top-level screen through the navigation bar. */
fun ComposeTestRule.openTab(label: Int) {
    onNode(hasText(app.getString(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/**
 * Waits until [condition] holds, idling the UI between looks. waitUntil only advances the Compose
 * clock, so the main looper is run here too: coroutines on Dispatchers.Main (view models) resume
 * through it after the database answers.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Connects a Bluetooth output called [name] through Robolectric's audio manager; pass it to [disconnect]. */
fun connectBluetooth(name: String): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
    // The builder leaves the product name empty (it then reads as the phone's model).
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(info, "mPort"), "mName", name)
    shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(info, true)
    return info
}

/** Removes an output added by [connectBluetooth], telling the registered callbacks. */
fun disconnect(info: AudioDeviceInfo) =
    shadowOf(app.getSystemService(AudioManager::class.java)).removeOutputDevice(info, true)
