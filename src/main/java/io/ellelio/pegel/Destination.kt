/*
 * Lists the three top-level screens, each pairing a navigation route string with a string resource
 * for its label and a rounded Material icon.
 */
package io.ellelio.pegel

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Top-level screens. */
enum class Destination(
    val route: String,
    @param:StringRes val label: Int,
    val icon: ImageVector,
) {
    SOUND("sound", R.string.nav_sound, Icons.Rounded.Equalizer),
    PROFILES("profiles", R.string.nav_profiles, Icons.Rounded.LibraryMusic),
    SETTINGS("settings", R.string.nav_settings, Icons.Rounded.Settings),
}
