/*
 * A no-argument callback object that, each time it is invoked, passes its stored scope, snackbar
 * and failure text to openFailed.
 */
package io.ellelio.pegel.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class OpenFailedReference(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val openFailedText: String,
) : () -> Unit {
    override fun invoke() {
        openFailed(scope, snackbar, openFailedText)
    }
}
