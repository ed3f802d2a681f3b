package io.ellelio.pegel.ui.about

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.ellelio.pegel.R
import io.ellelio.pegel.ui.common.SwitchRow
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = mode == themeMode,
                        role = Role.RadioButton,
                        onClick = { onThemeModeChange(mode) },
                    )
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the whole row's selectable handles the tap.
                RadioButton(selected = mode == themeMode, onClick = null)
                Spacer(Modifier.width(12.dp))
                Text(
                    stringResource(
                        when (mode) {
                            ThemeMode.SYSTEM -> R.string.appearance_system
                            ThemeMode.LIGHT -> R.string.appearance_light
                            ThemeMode.DARK -> R.string.appearance_dark
                        },
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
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
