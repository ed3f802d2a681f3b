package io.ellelio.pegel.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R
import io.ellelio.pegel.data.NameError
import kotlinx.coroutines.launch

/**
 * Asks for a name. [onSave] answers with the reason a name was refused; the dialog then shows it and
 * stays open, and closes through [onDismiss] once a name is taken.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String = "",
    onDismiss: () -> Unit,
    onSave: suspend (String) -> NameError?,
) {
    var name by remember { mutableStateOf(initial) }
    var error by remember { mutableStateOf<NameError?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = null },
                label = { Text(stringResource(R.string.dialog_name_label)) },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let {
                    {
                        Text(
                            stringResource(
                                if (it == NameError.EMPTY) R.string.error_name_empty else R.string.error_name_duplicate,
                            ),
                        )
                    }
                },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    error = onSave(name)
                    if (error == null) onDismiss()
                }
            }) { Text(stringResource(R.string.dialog_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } },
    )
}
