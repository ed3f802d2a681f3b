package io.ellelio.pegel

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import io.ellelio.pegel.ui.theme.themeDataStore
import java.io.File
import kotlinx.coroutines.runBlocking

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

/** Opens a top-level screen through the navigation bar. */
fun ComposeTestRule.openTab(label: Int) {
    onNode(hasText(app.getString(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/** Waits until [condition] holds, idling the UI between looks. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { condition() }
