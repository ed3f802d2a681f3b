package io.ellelio.pegel.ui.profiles

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import io.ellelio.pegel.data.SoundRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the picked document off the main thread and hand it to
 * [SoundRepository.importProfile]; report success via a snackbar and every
 * failure path via the [importFailed] dialog.
 */
suspend fun importPickedProfile(
    snackbar: SnackbarHostState,
    imported: String,
    context: Context,
    uri: Uri,
    repo: SoundRepository,
    importFailure: MutableState<Throwable?>,
    importFailed: MutableState<Boolean>,
) {
    val text = withContext(Dispatchers.IO) { readProfileText(context, uri) }
    // Null text skips the import; a null result counts as failure below.
    val result = text?.let { repo.importProfile(it) }
    if (result?.isSuccess == true) {
        snackbar.showSnackbar(imported)
    } else {
        // An unreadable document leaves result null, so the dialog shows with a null cause,
        // replacing any earlier one.
        importFailure.value = result?.exceptionOrNull()
        importFailed.value = true
    }
}
