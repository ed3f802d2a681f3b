package io.ellelio.pegel.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.R
import io.ellelio.pegel.container
import io.ellelio.pegel.update.Release
import io.ellelio.pegel.update.UpdateFailure
import io.ellelio.pegel.update.UpdateInstaller
import io.ellelio.pegel.update.UpdateState
import kotlin.math.roundToInt

/**
 * The self-update part of settings: a manual check, its result and, for a newer release, a card
 * that follows the installation through download, verification and hand-over.
 *
 * @param onOpenFailed called when the release page or the install permission screen could not be
 *   opened.
 */
@Composable
fun UpdateSection(onOpenFailed: () -> Unit) {
    val context = LocalContext.current
    // The container's installer outlives this screen, so a running download keeps going and its
    // state is still there when settings are opened again.
    val installer = remember { context.container.updateInstaller }
    val state by installer.state.collectAsStateWithLifecycle()
    val current = state
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.update_check_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.update_check_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The installer ignores a check while a step runs; disabling the button says so.
        Button(
            onClick = installer::check,
            enabled = current !is UpdateState.Checking &&
                current !is UpdateState.Downloading &&
                current !is UpdateState.Verifying,
        ) {
            Text(stringResource(R.string.update_check_now))
        }
        when (current) {
            UpdateState.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth())
            UpdateState.UpToDate -> StatusText(
                stringResource(R.string.update_status_current, BuildConfig.VERSION_NAME),
            )
            UpdateState.NoRelease -> StatusText(stringResource(R.string.update_status_none))
            is UpdateState.Available -> StatusText(
                stringResource(R.string.update_status_available, current.release.version),
            )
            // A failed check has no release card to show it in.
            is UpdateState.Failed -> if (current.release == null) {
                StatusText(failureText(current.reason), MaterialTheme.colorScheme.error)
                TextButton(onClick = installer::retry) {
                    Text(stringResource(R.string.update_action_retry))
                }
            }
            else -> Unit
        }
        val release = shownRelease(current)
        if (release != null) {
            ReleaseCard(release, current, installer, onOpenFailed)
        }
    }
}

/** The card for a newer release; its progress line and actions follow [state]. */
@Composable
private fun ReleaseCard(
    release: Release,
    state: UpdateState,
    installer: UpdateInstaller,
    onOpenFailed: () -> Unit,
) {
    val context = LocalContext.current
    val openPage = { if (!context.openUrl(release.pageUrl)) onOpenFailed() }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                // A tag without a version (only a "v", say) would read oddly in the titled form.
                if (release.version.isBlank()) {
                    stringResource(R.string.update_card_title_plain)
                } else {
                    stringResource(R.string.update_card_title, release.version)
                },
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(R.string.update_card_body),
                style = MaterialTheme.typography.bodyMedium,
            )
            when (state) {
                is UpdateState.Available -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = installer::install) {
                            Text(stringResource(R.string.update_action_install))
                        }
                        TextButton(onClick = openPage) {
                            Text(stringResource(R.string.update_action_browser))
                        }
                        TextButton(onClick = installer::dismiss) {
                            Text(stringResource(R.string.update_action_dismiss))
                        }
                    }
                }
                is UpdateState.Downloading -> {
                    val progress = state.progress
                    if (progress == null) {
                        StatusText(stringResource(R.string.update_state_downloading_unknown))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        StatusText(
                            stringResource(
                                R.string.update_state_downloading,
                                (progress * 100).roundToInt(),
                            ),
                        )
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                is UpdateState.Verifying -> {
                    StatusText(stringResource(R.string.update_state_verifying))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                is UpdateState.AwaitingPermission -> {
                    StatusText(stringResource(R.string.update_state_permission))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                if (!installer.openInstallPermissionSettings()) onOpenFailed()
                            },
                        ) {
                            Text(stringResource(R.string.update_action_allow))
                        }
                        // Once allowed, installing again carries on.
                        TextButton(onClick = installer::install) {
                            Text(stringResource(R.string.update_action_install))
                        }
                        TextButton(onClick = openPage) {
                            Text(stringResource(R.string.update_action_browser))
                        }
                    }
                }
                is UpdateState.Installing -> {
                    StatusText(stringResource(R.string.update_state_installing))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                is UpdateState.Failed -> {
                    StatusText(failureText(state.reason), MaterialTheme.colorScheme.error)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = installer::retry) {
                            Text(stringResource(R.string.update_action_retry))
                        }
                        TextButton(onClick = openPage) {
                            Text(stringResource(R.string.update_action_browser))
                        }
                        TextButton(onClick = installer::dismiss) {
                            Text(stringResource(R.string.update_action_dismiss))
                        }
                    }
                }
                else -> Unit
            }
        }
    }
}

@Composable
private fun StatusText(text: String, color: Color = Color.Unspecified) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = color)
}

@Composable
private fun failureText(reason: UpdateFailure): String = stringResource(
    when (reason) {
        UpdateFailure.NETWORK -> R.string.update_failed_network
        UpdateFailure.CHECKSUM -> R.string.update_failed_checksum
        UpdateFailure.NO_RELEASE -> R.string.update_failed_no_release
        UpdateFailure.INSTALL -> R.string.update_failed_install
    },
)

/** The release a state is about, if it has one to show in the card. */
private fun shownRelease(state: UpdateState): Release? = when (state) {
    is UpdateState.Available -> state.release
    is UpdateState.Downloading -> state.release
    is UpdateState.Verifying -> state.release
    is UpdateState.AwaitingPermission -> state.release
    is UpdateState.Installing -> state.release
    is UpdateState.Failed -> state.release
    else -> null
}
