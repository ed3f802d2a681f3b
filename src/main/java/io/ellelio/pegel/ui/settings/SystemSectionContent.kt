/*
 * Shows the start-on-boot switch, the app's battery optimisation status and a link to its
 * notification settings. The switch saves through changeSettings like the other settings sections.
 * The exemption flag is kept in remembered Compose state, read once at first composition and again
 * on every resume, so the text, colour and request button follow what the user chose in the system
 * screens. Both system screens open through startIntent, which receives the snackbar, scope and
 * openFailedText.
 */
package io.ellelio.pegel.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.ellelio.pegel.R
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.data.SoundRepository
import io.ellelio.pegel.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope

/**
 * Start-on-boot, battery optimisation status and a link to the system
 * notification settings.
 */
internal class SystemSectionContent(
    private val scope: CoroutineScope,
    private val repo: SoundRepository,
    private val context: Context,
    private val openFailedText: String,
    private val settings: () -> Settings,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        // Flipping the switch saves a copy of the settings with only startOnBoot changed.
        SwitchRow(
            title = stringResource(R.string.settings_boot),
            hint = stringResource(R.string.settings_boot_hint),
            checked = settings().startOnBoot,
        ) { on -> scope.changeSettings(repo) { s -> s.copy(startOnBoot = on) } }

        // remember keeps this first reading across recompositions, so on its own it would go stale
        // once the user changes the exemption elsewhere.
        var exempt by remember { mutableStateOf(isBatteryExempt(context)) }
        // Re-read the exemption state when returning from the system dialog/settings.
        LifecycleResumeEffect(Unit) {
            exempt = isBatteryExempt(context)
            // The effect's block must end by returning onPauseOrDispose, and here there is nothing
            // to undo on pause or dispose.
            onPauseOrDispose { }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        ) {
            Text(stringResource(R.string.settings_battery), style = MaterialTheme.typography.bodyLarge)
            // While restricted, the status uses the error colour, and once exempt it uses
            // onSurfaceVariant.
            Text(
                text = stringResource(
                    if (exempt) R.string.settings_battery_exempt else R.string.settings_battery_restricted,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = if (exempt) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
            // The request button is shown only while not exempt, and the resume re-read hides it
            // after the user grants the exemption.
            if (!exempt) {
                // The request action takes a package: data URI built from this app's own package
                // name.
                TextButton(onClick = {
                    val uri = Uri.parse("package:${context.packageName}")
                    context.startIntent(
                        snackbar = snackbar,
                        scope = scope,
                        failedText = openFailedText,
                        intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri),
                    )
                }) { Text(stringResource(R.string.settings_battery_action)) }
            }
        }

        LinkRow(title = stringResource(R.string.settings_notifications)) {
            // EXTRA_APP_PACKAGE tells the notification settings screen which app's settings to
            // open.
            context.startIntent(
                snackbar = snackbar,
                scope = scope,
                failedText = openFailedText,
                intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
    }

}
