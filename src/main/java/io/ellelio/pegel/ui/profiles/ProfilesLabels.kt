package io.ellelio.pegel.ui.profiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R

// Button, menu and dialog texts of the Profiles screen.

@Composable
internal fun ImportDismissLabel() {
    Text(stringResource(R.string.dialog_cancel))
}

@Composable
internal fun DeleteConfirmLabel() {
    Text(stringResource(R.string.profiles_delete))
}

@Composable
internal fun DeleteDismissLabel() {
    Text(stringResource(R.string.dialog_cancel))
}

@Composable
internal fun DeleteWarningText() {
    Text(stringResource(R.string.profiles_delete_text))
}

@Composable
internal fun ChangedSaveLabel() {
    Text(stringResource(R.string.profiles_save_changes))
}

@Composable
internal fun ChangedDiscardLabel() {
    Text(stringResource(R.string.profiles_discard))
}

@Composable
internal fun ProfileShareLabel() {
    Text(stringResource(R.string.profiles_share))
}

@Composable
internal fun ProfileRenameLabel() {
    Text(stringResource(R.string.profiles_rename))
}

@Composable
internal fun ProfileDeleteLabel() {
    Text(stringResource(R.string.profiles_delete))
}

@Composable
internal fun DeviceNoProfileItemLabel() {
    Text(stringResource(R.string.devices_no_profile))
}

@Composable
internal fun DeviceSuggestLabel() {
    Text(stringResource(R.string.devices_suggest))
}
