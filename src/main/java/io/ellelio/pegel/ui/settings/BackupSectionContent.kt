/*
 * Shows the backup section and sends each message string it reports to the snackbar, launching
 * showSnackbar on the given scope because that call suspends.
 */
package io.ellelio.pegel.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BackupSectionContent(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        BackupSection { message ->
            scope.launch { snackbar.showSnackbar(message) }
        }
    }

}
