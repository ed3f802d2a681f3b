package io.ellelio.pegel.ui.about

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R
import io.ellelio.pegel.ui.common.SwitchRow
import io.ellelio.pegel.ui.settings.ModeRow
import io.ellelio.pegel.ui.theme.ThemeMode

/**
 * Theme mode as a radio choice, plus the dynamic colour switch where the platform has dynamic
 * colour (Android 12, API 31, and later).
 */
@Composable
fun AppearanceSection(
    themeMode: ThemeMode,
    dynamicColor: Boolean,
    onThemeModeChange: (ThemeMode) -> Unit,
    onDynamicColorChange: (Boolean) -> Unit,
) {
    // selectableGroup lets accessibility services announce the modes as one radio group.
    Column(Modifier.selectableGroup()) {
        ThemeMode.entries.forEach { mode ->
            ModeRow(
                mode = mode,
                titleRes = when (mode) {
                    ThemeMode.SYSTEM -> R.string.appearance_system
                    ThemeMode.LIGHT -> R.string.appearance_light
                    ThemeMode.DARK -> R.string.appearance_dark
                },
                hintRes = null,
                selected = themeMode,
                onSelect = onThemeModeChange,
            )
        }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        SwitchRow(
            title = stringResource(R.string.appearance_dynamic_title),
            hint = stringResource(R.string.appearance_dynamic_hint),
            checked = dynamicColor,
            onChange = onDynamicColorChange,
        )
    }
}
