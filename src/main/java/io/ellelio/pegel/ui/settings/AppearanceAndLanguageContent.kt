/*
 * Builds the appearance and language part of the settings screen. Theme mode and dynamic colour go
 * to AppearanceSection, whose change callbacks launch ThemeSettings writes on the given scope. On
 * newer devices a link row opens the system per-app locale page for this package, handing the
 * snackbar, scope and failure text to startIntent along with the intent.
 */
package io.ellelio.pegel.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R
import io.ellelio.pegel.ui.about.AppearanceSection
import io.ellelio.pegel.ui.theme.ThemeMode
import io.ellelio.pegel.ui.theme.ThemeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppearanceAndLanguageContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val openFailedText: String,
    private val themeMode: State<ThemeMode>,
    private val dynamicColor: State<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        // Both values are read from State during composition, so a change to either State
        // recomposes this section.
        AppearanceSection(
            themeMode = themeMode.value,
            dynamicColor = dynamicColor.value,
            onThemeModeChange = { mode ->
                scope.launch { ThemeSettings.setMode(context, mode) }
            },
            onDynamicColorChange = { enabled ->
                scope.launch { ThemeSettings.setDynamicColor(context, enabled) }
            },
        )

        // Per-app language settings exist from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 32 or lower this branch is skipped and no language row is drawn at all.
            LinkRow(
                stringResource(R.string.settings_language),
            ) {
                context.startIntent(
                    snackbar,
                    scope,
                    openFailedText,
                    Intent(
                        Settings.ACTION_APP_LOCALE_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
        }
    }

}
