package io.ellelio.pegel.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.ellelio.pegel.R
import io.ellelio.pegel.container
import io.ellelio.pegel.data.BackupError
import io.ellelio.pegel.data.BackupException
import io.ellelio.pegel.data.backupFileName
import io.ellelio.pegel.data.readDocument
import io.ellelio.pegel.data.writeDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export of the whole app state to a JSON document, and restore from one after a confirmation.
 * Every outcome is reported as a text through [onMessage].
 */
@Composable
fun BackupSection(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val repository = context.container.repository
    val scope = rememberCoroutineScope()
    // The picked document waiting for the restore to be confirmed; null while no dialog is shown.
    var pending by remember { mutableStateOf<Uri?>(null) }

    // The result callbacks run outside composition, so their texts come from context.getString.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        // null when the picker is left without choosing a file.
        if (uri != null) {
            scope.launch {
                val text = repository.backupText()
                val written = withContext(Dispatchers.IO) { writeDocument(context, uri, text) }
                onMessage(
                    context.getString(
                        if (written) R.string.backup_exported else R.string.backup_export_failed,
                    ),
                )
            }
        }
    }
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) pending = uri
    }

    Text(stringResource(R.string.backup_hint), style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilledTonalButton(onClick = { exportLauncher.launch(backupFileName()) }) {
            Text(stringResource(R.string.backup_export))
        }
        // "*/*" as well, since some providers do not label JSON files as application/json.
        OutlinedButton(onClick = { restoreLauncher.launch(arrayOf("application/json", "*/*")) }) {
            Text(stringResource(R.string.backup_restore))
        }
    }

    // A restore replaces what is stored, so it only runs after the confirm button.
    pending?.let { uri ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(stringResource(R.string.backup_confirm_title)) },
            text = { Text(stringResource(R.string.backup_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    scope.launch {
                        val text = withContext(Dispatchers.IO) { readDocument(context, uri) }
                        if (text == null) {
                            // The document could not be read.
                            onMessage(backupErrorText(context, null, true))
                        } else {
                            repository.restoreFrom(text)
                                .onSuccess {
                                    onMessage(context.getString(R.string.backup_restored))
                                }
                                .onFailure { e -> onMessage(backupErrorText(context, e, true)) }
                        }
                    }
                }) {
                    Text(stringResource(R.string.backup_confirm_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
        )
    }
}

/**
 * The text for a failed backup or profile import; [backup] picks the wording for a file of the
 * wrong kind. No error (an unreadable file) or one that is no [BackupException] reads as a read
 * failure.
 */
fun backupErrorText(context: Context, error: Throwable?, backup: Boolean): String =
    when (val e = (error as? BackupException)?.error) {
        BackupError.Empty -> context.getString(R.string.backup_error_empty)
        BackupError.NotJson -> context.getString(R.string.backup_error_not_json)
        BackupError.NotPegel -> context.getString(R.string.backup_error_not_pegel)
        is BackupError.NewerFormat -> context.getString(R.string.backup_error_newer, e.found)
        BackupError.WrongKind -> context.getString(
            if (backup) R.string.backup_error_kind_backup else R.string.backup_error_kind_profile,
        )
        null -> context.getString(R.string.backup_error_read)
    }

/** [backupErrorText] for use during composition. */
@Composable
fun backupErrorText(error: Throwable?, backup: Boolean): String =
    backupErrorText(LocalContext.current, error, backup)
