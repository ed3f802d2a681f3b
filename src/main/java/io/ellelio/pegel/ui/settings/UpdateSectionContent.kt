package io.ellelio.pegel.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import io.ellelio.pegel.ui.about.UpdateSection
import kotlinx.coroutines.CoroutineScope

private class UpdateSectionContent(
    private val scope: CoroutineScope,
    private val openFailedText: String,
    private val snackbar: SnackbarHostState,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(content: ColumnScope) {
        // Whatever UpdateSection reports through this callback, the user sees the same fixed
        // openFailedText snackbar.
        UpdateSection {
            openFailed(scope, snackbar, openFailedText)
        }
    }

}
