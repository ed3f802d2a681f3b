/*
 * Shows the update section and gives it an OpenFailedReference as its onOpenFailed callback. A
 * failure the section reports is then handed to openFailed with this class's scope, snackbar and
 * text.
 */
package io.ellelio.pegel.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import io.ellelio.pegel.ui.about.UpdateSection
import kotlinx.coroutines.CoroutineScope

internal class UpdateSectionContent(
    private val scope: CoroutineScope,
    private val openFailedText: String,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        UpdateSection(onOpenFailed = OpenFailedReference(scope, snackbar, openFailedText))
    }

}
