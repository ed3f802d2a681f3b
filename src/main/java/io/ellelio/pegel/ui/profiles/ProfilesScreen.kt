/*
 * Renders the profiles screen: a collapsing large header over one scrolling column that holds an
 * optional unsaved-changes banner, a profiles card and a devices card. Screen state comes from the
 * ProfilesViewModel ui stream, whose factory is given the DeviceWatcher's active value, and user
 * actions go back as calls on the model. Local flags (askNew, renaming, deleting, importFailed)
 * choose which dialog is drawn after the Scaffold, and each dialog's dismiss path clears its own
 * flag. Import and share run as coroutines in the composition's scope and report through one
 * shared snackbar host, while the row composables and the label and icon helpers below draw single
 * profiles and devices.
 */
package io.ellelio.pegel.ui.profiles

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.SpeakerGroup
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.ellelio.pegel.R
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.SoundRepository
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.DeviceWatcher
import io.ellelio.pegel.device.OutputDevice
import io.ellelio.pegel.container
import io.ellelio.pegel.ui.common.NameDialog
import io.ellelio.pegel.ui.common.SectionCard
import io.ellelio.pegel.ui.settings.backupErrorText
import io.ellelio.pegel.ui.suggest.SuggestionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Profiles and the devices, stacked as section cards. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ProfilesScreen() {
    val context = LocalContext.current
    // remember keeps one DeviceWatcher for as long as this screen stays in composition; leaving
    // and re-entering the composition builds a new one.
    val watcher = remember { DeviceWatcher(context) }
    val container = context.container
    // The factory is rebuilt on every recomposition, but viewModel() calls it only when its store
    // holds no ProfilesViewModel yet, so an existing model is reused unchanged.
    val factory = ProfilesViewModel.factory(container, watcher.active)
    val model: ProfilesViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so ui
    // keeps its last value while the screen is in the background.
    val ui by model.ui.collectAsStateWithLifecycle()

    // rememberSaveable lets the new-profile dialog survive recreation; the rename and delete
    // targets below use plain remember, so those dialogs close when the activity is recreated.
    var askNew by rememberSaveable { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<Profile?>(null) }
    var deleting by remember { mutableStateOf<Profile?>(null) }

    val scope = rememberCoroutineScope()
    val repository = container.repository
    val snackbar = remember { SnackbarHostState() }
    // These strings are resolved here, during composition, because the launcher callback and the
    // coroutines below run outside composition, where stringResource cannot be called.
    val imported = stringResource(R.string.profiles_imported)
    val shareTitle = stringResource(R.string.profiles_share_title)
    val openFailed = stringResource(R.string.open_failed)
    // Cause and visibility of the import error dialog.
    val importError = remember { mutableStateOf<Throwable?>(null) }
    // Visibility is tracked apart from the cause, so the dialog can open even when the cause is
    // null; backupErrorText takes the nullable value as it is.
    val importFailed = remember { mutableStateOf(false) }
    // OpenDocument hands back a null uri when the picker is cancelled, and the early return then
    // skips the import.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Both error states are passed in so the import can record a cause and raise the dialog
        // flag from its coroutine.
        scope.launch { importPickedProfile(snackbar, imported, context, uri, repository, importError, importFailed) }
    }

    // Large header that collapses while the content scrolls.
    val scrollBehaviour = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // contentWindowInsets is zeroed, so the padding the content receives accounts only for the
    // scaffold's own bars and not for system insets.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehaviour.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { ProfilesTitle() },
                scrollBehavior = scrollBehaviour,
            )
        },
        snackbarHost = { ProfilesSnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown while the active profile has unsaved changes.
            val changedProfile = ui.changed
            // The banner appears only while ui.changed is non-null, and its buttons call the
            // model's save and discard directly.
            if (changedProfile != null) {
                ChangedBanner(changedProfile.name, model::save, model::discard)
            }
            SectionCard(
                title = stringResource(R.string.profiles_section),
                icon = Icons.Rounded.LibraryMusic,
                0,
            ) {
                ProfilesSectionContent(
                    ui = ui,
                    shareTitle = shareTitle,
                    openFailed = openFailed,
                    repository = repository,
                    context = context,
                    scope = scope,
                    snackbar = snackbar,
                    onNew = { askNew = true },
                    onImport = { importLauncher.launch(arrayOf("*/*")) },
                    onSwitch = model::load,
                    onShare = { profile ->
                        shareProfile(scope, repository, context, shareTitle, snackbar, openFailed, profile)
                    },
                    onRename = { profile -> renaming = profile },
                    onDelete = { profile -> deleting = profile },
                )
            }

            SectionCard(
                title = stringResource(R.string.devices_section),
                icon = Icons.Rounded.Devices,
                1,
            ) {
                // The device menus take their profiles from the same rows the profiles card shows,
                // so both cards offer the same set.
                DevicesSectionContent(
                    devices = ui.devices,
                    profiles = ui.rows.map { it.profile },
                    onBind = model::bind,
                    onForget = model::forget,
                )
            }
        }
    }

    // Import failed: show the cause.
    if (importFailed.value) {
        val text = backupErrorText(importError.value, false)
        // This dialog has only a confirm button; both it and an outside tap clear importFailed but
        // leave importError set until the next import replaces it.
        AlertDialog(
            onDismissRequest = { importFailed.value = false },
            confirmButton = { TextButton(onClick = { importFailed.value = false }) { ImportDismissLabel() } },
            text = { Text(text) },
        )
    }

    if (askNew) {
        // Confirming a name creates a profile through model.saveAs.
        NameDialog(
            title = stringResource(R.string.profiles_new_title),
            onDismiss = { askNew = false },
        ) { name -> model.saveAs(name) }
    }

    // renaming holds the whole profile, so the dialog can prefill its name, while the rename
    // itself goes by id.
    renaming?.let { profile ->
        NameDialog(
            title = stringResource(R.string.profiles_rename_title),
            initial = profile.name,
            onDismiss = { renaming = null },
        ) { name -> model.rename(profile.id, name) }
    }

    // Deletion runs only from the confirm button, which calls model.delete and then clears
    // deleting; the title names the profile being removed.
    deleting?.let { profile ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    model.delete(profile.id)
                    deleting = null
                }) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { DeleteDismissLabel() } },
            title = { Text(stringResource(R.string.profiles_delete_title, profile.name)) },
            text = { DeleteWarningText() },
        )
    }
}

/** Banner offering to save or discard the changes to the profile [name]. */
@Composable
private fun ChangedBanner(name: String, onSave: () -> Unit, onDiscard: () -> Unit) {
    // Tertiary container colours set the banner apart from the section cards around it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.profiles_changed_title, name),
                style = MaterialTheme.typography.titleSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Save is the filled button and discard a text button, which gives save more
                // visual weight.
                Button(onClick = onSave) { ChangedSaveLabel() }
                TextButton(onClick = onDiscard) { ChangedDiscardLabel() }
            }
        }
    }
}

/**
 * Tapping the whole row switches to the profile; the overflow menu's open state is local to each
 * row, and every menu item closes the menu before it calls its callback.
 */
@Composable
internal fun ProfileItem(row: ProfileRow, onSwitch: () -> Unit, onShare: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSwitch).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A modified profile shows its name through the profile_modified format string, while
            // an unmodified one shows the bare name.
            val title = if (row.modified) {
                stringResource(R.string.profile_modified, row.profile.name)
            } else {
                row.profile.name
            }
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                color = if (row.active) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            // Each binding stores a label and a key; the device kind is recovered from the key, so
            // an unnamed binding still gets a generic per-kind label from deviceLabel.
            val boundLabels = row.boundTo.map { deviceLabel(it.label, OutputDevice.kindOfKey(it.key)) }
            // For an active profile bound to two devices this gives two parts, joined below as
            // "<active> · <bound to A, B>"; an unbound, inactive profile gives an empty list.
            val detailParts = buildList {
                if (row.active) add(stringResource(R.string.profiles_active))
                if (boundLabels.isNotEmpty()) {
                    add(stringResource(R.string.profiles_bound_to, boundLabels.joinToString()))
                }
            }
            // The detail line is left out entirely when there is nothing to report, rather than
            // drawn as an empty text.
            if (detailParts.isNotEmpty()) {
                Text(
                    detailParts.joinToString(separator = " \u00B7 "),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(
                    Icons.Rounded.MoreVert,
                    contentDescription = stringResource(R.string.profiles_menu, row.profile.name),
                )
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { ProfileShareLabel() }, onClick = {
                    menu = false
                    onShare()
                })
                DropdownMenuItem(text = { ProfileRenameLabel() }, onClick = {
                    menu = false
                    onRename()
                })
                DropdownMenuItem(text = { ProfileDeleteLabel() }, onClick = {
                    menu = false
                    onDelete()
                })
            }
        }
    }
}

/**
 * Draws one output device with its kind icon, name, connection state, a profile-binding picker and
 * a button that opens the suggestion dialog; the menu and dialog flags are kept per row.
 */
@Composable
internal fun DeviceItem(
    device: DeviceRow,
    profiles: List<Profile>,
    onBind: (Long?) -> Unit,
    onForget: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    var suggest by remember { mutableStateOf(false) }
    // The label is worked out once and used both for the visible name and for the forget button's
    // description.
    val label = deviceLabel(device.label, device.kind)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = kindIcon(device.kind),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    label,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (device.connected) {
                    Text(
                        stringResource(R.string.devices_connected),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The forget button appears only for a forgettable device that is not connected at the
            // moment.
            if (device.forgettable && !device.connected) {
                IconButton(onClick = onForget) {
                    Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.devices_forget, label))
                }
            }
        }

        // Picks the profile bound to this device; disabled while no profile exists.
        Box {
            FilledTonalButton(
                onClick = { menu = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = profiles.isNotEmpty(),
            ) {
                // The label covers three cases: with no profiles it shows the need-profile text on
                // a disabled button; with a matching id it shows that profile's name; a null
                // profileId, or one matching no profile, shows the no-profile text.
                val bindingLabel = if (profiles.isEmpty()) {
                    stringResource(R.string.devices_need_profile)
                } else {
                    profiles.firstOrNull { it.id == device.profileId }?.name
                        ?: stringResource(R.string.devices_no_profile)
                }
                Text(
                    bindingLabel,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (profiles.isNotEmpty()) {
                    Icon(Icons.Rounded.ExpandMore, contentDescription = null)
                }
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The first entry binds null, which removes the device's binding.
                DropdownMenuItem(text = { DeviceNoProfileItemLabel() }, onClick = {
                    menu = false
                    onBind(null)
                })
                // One menu entry is added per profile, in list order, and each binds that
                // profile's id.
                profiles.forEach { profile ->
                    DropdownMenuItem(
                        text = { Text(profile.name) },
                        onClick = {
                            menu = false
                            onBind(profile.id)
                        },
                    )
                }
            }
        }

        // This button only raises the suggest flag, and the dialog itself is drawn after the
        // Column.
        TextButton(onClick = { suggest = true }) { DeviceSuggestLabel() }
    }
    if (suggest) {
        // A fresh OutputDevice is built from the row's kind and label, and the device's connected
        // state is passed as active.
        SuggestionDialog(
            device = OutputDevice(device.kind, device.label),
            active = device.connected,
            onClose = { suggest = false },
        )
    }
}

/** Display name of a device; the speaker and devices without a name get a generic label. */
@Composable
fun deviceLabel(name: String, kind: DeviceKind): String = when {
    // The speaker always gets the generic speaker label, even when it has a name; a Bluetooth
    // device named "" gets the Bluetooth kind label.
    kind == DeviceKind.SPEAKER -> stringResource(R.string.device_speaker)
    name.isNotBlank() -> name
    else -> stringResource(
        when (kind) {
            // SPEAKER never reaches this inner when because the first branch catches it; OTHER and
            // any other kind fall to the generic label.
            DeviceKind.WIRED -> R.string.device_kind_wired
            DeviceKind.USB -> R.string.device_kind_usb
            DeviceKind.BLUETOOTH -> R.string.device_kind_bluetooth
            else -> R.string.device_kind_other
        },
    )
}

/**
 * The when has no else branch, so it must cover every DeviceKind, and a new kind will not compile
 * until it has an icon here.
 */
private fun kindIcon(kind: DeviceKind): ImageVector = when (kind) {
    DeviceKind.WIRED -> Icons.Rounded.Headphones
    DeviceKind.BLUETOOTH -> Icons.Rounded.Bluetooth
    DeviceKind.USB -> Icons.Rounded.Usb
    DeviceKind.SPEAKER -> Icons.Rounded.Speaker
    DeviceKind.OTHER -> Icons.Rounded.SpeakerGroup
}

/**
 * Shares the profile's text through the system chooser; a snackbar reports failures.
 */
private fun shareProfile(
    scope: CoroutineScope,
    repository: SoundRepository,
    context: Context,
    shareTitle: String,
    snackbar: SnackbarHostState,
    openFailed: String,
    profile: Profile
) {
    // The coroutine belongs to the composition's scope, so it is cancelled if the screen leaves
    // composition.
    scope.launch {
        // When the repository returns no text, sharing stops without any snackbar.
        val text = repository.profileText(profile.id) ?: return@launch
        try {
            // The share intent is built off the main thread.
            val intent = withContext(Dispatchers.IO) { sendProfileIntent(context, profile, text) }
            // After withContext returns, the code is back on the caller's dispatcher to start the
            // chooser; a failure while building the intent or starting the activity lands in the
            // catch.
            context.startActivity(Intent.createChooser(intent, shareTitle))
        } catch (_: Exception) {
            // showSnackbar suspends until the message is dismissed or times out, so this coroutine
            // stays alive until then.
            snackbar.showSnackbar(openFailed)
        }
    }
}
