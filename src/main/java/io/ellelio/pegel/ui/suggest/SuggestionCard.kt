/*
 * Shows a gain-correction suggestion for an audio output, either as an animated banner for the
 * active output or inside a dialog for a chosen device. Both entry points read the stored devices
 * from the repository and the headphone catalog, match the device to its stored entry by key, and
 * pass the result of suggestionFor to a shared panel. The panel shows a title, an explanation and
 * buttons that depend on the kind of suggestion. Its actions run repository writes in a coroutine
 * scope owned by the composition, and most of them call onDone once the write has finished. A
 * nested search dialog lets the user pick a catalog model, and that model's correction is applied
 * the same way.
 */
package io.ellelio.pegel.ui.suggest

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ellelio.pegel.R
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.DeviceType
import io.ellelio.pegel.device.DeviceWatcher
import io.ellelio.pegel.device.HeadphoneCatalog
import io.ellelio.pegel.device.HeadphoneModel
import io.ellelio.pegel.device.OutputDevice
import io.ellelio.pegel.device.startCurveDb
import io.ellelio.pegel.container
import io.ellelio.pegel.ui.profiles.deviceLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The headphone catalog as a one-shot state; loaded off the main thread. */
@Composable
private fun rememberCatalog(): HeadphoneCatalog? {
    val context = LocalContext.current
    // produceState has no keys, so each place this is composed fetches the catalog once. Until
    // the fetch finishes, callers get null and must treat the catalog as absent.
    return produceState<HeadphoneCatalog?>(initialValue = null) {
        value = withContext(Dispatchers.Default) { context.container.headphones }
    }.value
}

/** Human label for a device-type class. */
@Composable
fun deviceTypeLabel(type: DeviceType): String = stringResource(
    when (type) {
        // The when is an expression, so a new DeviceType value without a branch here stops the
        // build instead of showing a missing label.
        DeviceType.HEADPHONES -> R.string.device_type_headphones
        DeviceType.SPEAKER_SMALL -> R.string.device_type_speaker_small
        DeviceType.SPEAKER_LARGE -> R.string.device_type_speaker_large
        DeviceType.CAR -> R.string.device_type_car
        DeviceType.PHONE_SPEAKER -> R.string.device_type_phone
    },
)

/**
 * The suggestion surface for the active output. Renders nothing while the
 * stored devices are not loaded yet or there is nothing to suggest.
 */
@Composable
fun SuggestionBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Wrapping the lookup in remember means the container is queried once, not on every
    // recomposition.
    val repository = remember { context.container.repository }
    // The watcher is created once per composition. Seeding the collection with watcher.current()
    // lets the first frame use the real output instead of a placeholder.
    val watcher = remember { DeviceWatcher(context) }
    val device by watcher.active.collectAsStateWithLifecycle(initialValue = watcher.current())
    // The null initial value means "not loaded yet", which is different from an empty device list.
    val stored by repository.devices.collectAsStateWithLifecycle(initialValue = null)
    val catalog = rememberCatalog()
    // While stored is still null, the suggestion falls back to None through the elvis operator, so
    // the banner stays hidden rather than guessing.
    val suggestion = stored?.let { known ->
        suggestionFor(device, known.firstOrNull { it.key == device?.key }, catalog)
    } ?: Suggestion.None
    AnimatedVisibility(
        visible = suggestion != Suggestion.None,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // Remember the last non-None suggestion: while the banner animates out,
        // `suggestion` is already None but the content must not vanish first.
        val current = remember { arrayOfNulls<Suggestion>(1) }
        // A plain array is used, not a state object, so this write does not schedule another
        // recomposition.
        if (suggestion != Suggestion.None) current[0] = suggestion
        // When no suggestion has ever been shown, nothing is rendered.
        val shown = current.firstOrNull() ?: return@AnimatedVisibility
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Box(Modifier.padding(16.dp)) {
                // The banner needs no callback. It hides only when the recomputed suggestion
                // becomes None.
                SuggestionPanel(suggestion = shown, catalog = catalog, active = true, onDone = {})
            }
        }
    }
}

/** The suggestion for one output in a dialog, without a dismiss action. */
@Composable
fun SuggestionDialog(device: OutputDevice, active: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { context.container.repository }
    val stored by repository.devices.collectAsStateWithLifecycle(initialValue = null)
    val catalog = rememberCatalog()
    // The confirm button and a dismissal outside the dialog both close it through onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { DialogCloseLabel() } },
        text = {
            Column {
                // Wait for the stored state before suggesting anything.
                val known = stored
                if (known != null) {
                    // onDone is onClose, so applying a correction closes the dialog, and
                    // dismissable is false, so no dismiss button is offered here.
                    SuggestionPanel(
                        suggestion = suggestionFor(
                            device,
                            known.firstOrNull { it.key == device.key },
                            catalog,
                            true,
                        ),
                        catalog = catalog,
                        active = active,
                        onDone = onClose,
                        dismissable = false,
                    )
                }
            }
        },
    )
}

/**
 * One suggestion's content with its actions; the shared body of
 * [SuggestionBanner] (dismissable) and [SuggestionDialog] (not). An open model
 * search is held in saveable state so a rotation doesn't lose it.
 */
@Composable
private fun SuggestionPanel(
    suggestion: Suggestion,
    catalog: HeadphoneCatalog?,
    active: Boolean,
    onDone: () -> Unit,
    dismissable: Boolean = true,
) {
    val context = LocalContext.current
    val repository = remember { context.container.repository }
    // This scope is cancelled when the panel leaves the composition, and any launched write that
    // is still running is cancelled with it.
    val scope = rememberCoroutineScope()
    var searching by rememberSaveable { mutableStateOf(false) }
    // Every variant except None carries a device. None returns early and renders nothing.
    val device = when (suggestion) {
        is Suggestion.Headphones -> suggestion.device
        is Suggestion.StartCurve -> suggestion.device
        is Suggestion.AskType -> suggestion.device
        is Suggestion.PickModel -> suggestion.device
        Suggestion.None -> return
    }
    // The label stored with the device is its own trimmed name.
    val storedLabel = device.name.trim()

    /** Apply one concrete correction, then report back. */
    fun apply(profileName: String, gains: List<Float>) {
        // The write finishes before onDone runs, so a caller that closes on onDone closes only
        // after the repository has been updated.
        scope.launch {
            repository.applySuggestion(device.key, storedLabel, profileName, gains, active)
            onDone()
        }
    }

    // A blank device name falls back to the model's name for the profile. For example, a device
    // named "  " trims to "", so the model name is used.
    fun applyModel(model: HeadphoneModel) =
        apply(storedLabel.ifBlank { model.name }, model.correctionDb())

    // Unlike apply and dismiss, this does not call onDone, so the panel stays open and the
    // suggestion is recomputed from the new stored type. A null type sends a null name, and the
    // change-type and pick-type buttons rely on this.
    fun setType(type: DeviceType?) {
        scope.launch { repository.setDeviceType(device.key, storedLabel, type?.name) }
    }

    /** Dismiss the suggestion for this device. */
    fun dismiss() {
        scope.launch {
            repository.dismissSuggestion(device.key, storedLabel)
            onDone()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // Speakers show the bare device label. Every other kind wraps the label in the
            // suggestion title string.
            Text(
                text = if (device.kind == DeviceKind.SPEAKER) deviceLabel(device.name, device.kind)
                else stringResource(R.string.suggest_title_device, deviceLabel(device.name, device.kind)),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = when (suggestion) {
                is Suggestion.Headphones ->
                    stringResource(R.string.suggest_headphones_text, suggestion.model.name, suggestion.model.source)
                is Suggestion.StartCurve ->
                    stringResource(R.string.suggest_start_text, deviceTypeLabel(suggestion.type))
                is Suggestion.AskType -> stringResource(R.string.suggest_ask_text)
                is Suggestion.PickModel -> stringResource(R.string.suggest_pick_text)
                // This branch cannot be reached after the early return above, but the when
                // expression has to be exhaustive.
                Suggestion.None -> ""
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when (suggestion) {
                is Suggestion.Headphones -> {
                    Button(onClick = {
                        applyModel(suggestion.model)
                    }) { UseModelLabel() }
                    FilledTonalButton(onClick = { searching = true }) { ChooseModelLabel() }
                }
                is Suggestion.StartCurve -> {
                    // The label is resolved here during composition because stringResource cannot
                    // be called inside the onClick lambda.
                    val typeLabel = deviceTypeLabel(suggestion.type)
                    // When startCurveDb returns null for the type, orEmpty applies an empty gain
                    // list.
                    Button(
                        onClick = {
                            apply(
                                storedLabel.ifBlank { typeLabel },
                                startCurveDb(suggestion.type).orEmpty(),
                            )
                        },
                    ) { UseStartCurveLabel() }
                    // The phone speaker is the only type that offers no way to change it.
                    if (suggestion.type != DeviceType.PHONE_SPEAKER) {
                        FilledTonalButton(
                            onClick = {
                                setType(null)
                            },
                        ) { ChangeTypeLabel() }
                    }
                }
                is Suggestion.AskType ->
                    listOf(
                        DeviceType.HEADPHONES,
                        DeviceType.SPEAKER_SMALL,
                        DeviceType.SPEAKER_LARGE,
                        DeviceType.CAR,
                    ).forEach { type ->
                        FilledTonalButton(onClick = {
                            setType(type)
                        }) { Text(deviceTypeLabel(type)) }
                    }
                is Suggestion.PickModel -> {
                    Button(onClick = { searching = true }) { PickModelLabel() }
                    FilledTonalButton(onClick = {
                        setType(null)
                    }) { PickTypeLabel() }
                }
                Suggestion.None -> Unit
            }
            // Only the banner passes dismissable as true. The dialog hides this button.
            if (dismissable) {
                TextButton(onClick = ::dismiss) { DismissLabel() }
            }
        }
    }
    // If the catalog is still loading, searching stays true, and the dialog appears as soon as the
    // catalog arrives.
    if (searching && catalog != null) {
        ModelSearchDialog(
            catalog = catalog,
            previous = (suggestion as? Suggestion.Headphones)
                ?.let { listOf(it.model) + it.alternatives }.orEmpty(),
            onPick = { model ->
                searching = false
                applyModel(model)
            },
            onClose = { searching = false },
        )
    }
}

/**
 * Name search over the catalog. An empty query shows the [previous] models
 * (the current match and its alternatives).
 */
@Composable
private fun ModelSearchDialog(
    catalog: HeadphoneCatalog,
    previous: List<HeadphoneModel>,
    onPick: (HeadphoneModel) -> Unit,
    onClose: () -> Unit,
) {
    // The query is saveable, so a rotation keeps what the user typed.
    var query by rememberSaveable { mutableStateOf("") }
    // The list is recomputed only when the query changes. A blank or whitespace-only query shows
    // previous instead of searching the catalog.
    val results = remember(query) { if (query.isBlank()) previous else catalog.search(query) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { SearchCloseLabel() } },
        title = { SearchTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { SearchFieldLabel() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // An empty result tells two cases apart: a blank query with no previous models
                // gets the start hint, and a typed query with no matches gets the empty message.
                if (results.isEmpty()) {
                    Text(
                        stringResource(
                            if (query.isBlank()) R.string.suggest_search_start
                            else R.string.suggest_search_empty,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The height cap keeps a long result list scrolling inside the dialog instead of
                // growing past it.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Items are keyed by model name, so names in one result list must be unique,
                    // because LazyColumn rejects duplicate keys.
                    items(results, key = { it.name }) { model ->
                        ListItem(
                            headlineContent = { Text(model.name) },
                            supportingContent = { Text(model.source) },
                            modifier = Modifier.clickable { onPick(model) },
                        )
                    }
                }
            }
        },
    )
}
