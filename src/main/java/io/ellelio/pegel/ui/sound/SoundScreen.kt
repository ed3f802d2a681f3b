package io.ellelio.pegel.ui.sound

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.SurroundSound
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.Preset
import io.ellelio.pegel.audio.PresetGroup
import io.ellelio.pegel.audio.Target
import io.ellelio.pegel.audio.presetGroup
import io.ellelio.pegel.container
import io.ellelio.pegel.service.ServiceStarter
import io.ellelio.pegel.ui.common.NameDialog
import io.ellelio.pegel.ui.common.appLabel
import io.ellelio.pegel.ui.suggest.SuggestionBanner

/**
 * The Sound screen: the master switch in the top bar, the status, the equaliser and the effect
 * cards. All state comes from [SoundViewModel].
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SoundScreen(onOpenProfiles: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext
    val vm: SoundViewModel = viewModel(
        factory = SoundViewModel.factory(context.container) { ServiceStarter.sync(app, it) },
    )
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui = uiState.value
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.setNotificationsAllowed(NotificationManagerCompat.from(app).areNotificationsEnabled())
    }
    // Notifications can be switched on in the system settings while the app is away.
    LifecycleResumeEffect(Unit) {
        vm.setNotificationsAllowed(NotificationManagerCompat.from(app).areNotificationsEnabled())
        OnPauseOrDisposeResult(this)
    }
    var showPresets by rememberSaveable { mutableStateOf(false) }
    var savePreset by rememberSaveable { mutableStateOf(false) }
    val state = ui.state

    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = masterSwitch(vm, context, askNotifications, stringResource(R.string.sound_master_switch), uiState),
                scrollBehavior = scroll,
            )
        },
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
            SuggestionBanner()
            ui.notice?.let { NoticeCard(it, remember(askNotifications) { RequestNotifications(askNotifications) }) }
            if (ui.enabled) {
                StatusCard(ui, onOpenProfiles, remember(vm) { DetachPlayers(vm) })
            } else {
                Text(
                    stringResource(R.string.sound_off_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            EqCard(
                state = state,
                presets = ui.presets,
                accent = 0,
                onToggle = { on -> vm.mutate { it.copy(eqOn = on) } },
                onGain = remember(vm) { SetGain(vm) },
                onOpenPresets = { showPresets = true },
                onSavePreset = { savePreset = true },
                onReset = remember(vm) { ResetEqualizer(vm) },
            )
            StrengthCard(
                title = stringResource(R.string.card_bass), icon = Icons.Rounded.GraphicEq, accent = 1,
                on = state.bassOn, strength = state.bassStrength,
                onToggle = { on -> vm.mutate { it.copy(bassOn = on) } },
                onStrength = { v -> vm.mutate { it.copy(bassStrength = v) } },
            )
            StrengthCard(
                title = stringResource(R.string.card_loudness), icon = Icons.AutoMirrored.Rounded.VolumeUp, accent = 2,
                on = state.loudnessOn, strength = state.loudnessStrength,
                note = stringResource(R.string.loudness_warning),
                onToggle = { on -> vm.mutate { it.copy(loudnessOn = on) } },
                onStrength = { v -> vm.mutate { it.copy(loudnessStrength = v) } },
            )
            StrengthCard(
                title = stringResource(R.string.card_virtualizer), icon = Icons.Rounded.SurroundSound, accent = 3,
                on = state.virtualizerOn, strength = state.virtualizerStrength, available = ui.virtualizerAvailable,
                onToggle = { on -> vm.mutate { it.copy(virtualizerOn = on) } },
                onStrength = { v -> vm.mutate { it.copy(virtualizerStrength = v) } },
            )
            if (ui.showReverb) {
                ReverbCard(Icons.Rounded.Waves, 4, state.reverb, ui.reverbAvailable) { room ->
                    vm.mutate { it.copy(reverb = room) }
                }
            }
            if (ui.showBalance) {
                BalanceCard(Icons.Rounded.Tune, 5, state.balance) { b -> vm.mutate { it.copy(balance = b) } }
            }
        }
    }

    if (showPresets) {
        PresetList(
            presets = ui.presets,
            selected = state.presetId,
            onSelect = { id ->
                showPresets = false
                vm.selectPreset(id)
            },
            onDelete = vm::deletePreset,
            onClose = { showPresets = false },
        )
    }
    if (savePreset) {
        NameDialog(title = stringResource(R.string.eq_save_preset), onDismiss = { savePreset = false }) { name ->
            vm.saveAsPreset(name)
        }
    }
}

/** Where the effects act, which are active, the headroom taken and which profile is loaded. */
@Composable
private fun StatusCard(ui: SoundUi, onOpenProfiles: () -> Unit, onDetach: () -> Unit) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val target = when (val t = ui.target) {
                is Target.Players -> stringResource(R.string.target_players, t.packages.joinToString { appLabel(context, it) })
                Target.GlobalMix -> stringResource(R.string.target_global)
                Target.None -> stringResource(R.string.target_waiting)
            }
            Text(stringResource(R.string.status_output, target), style = MaterialTheme.typography.bodyMedium)
            val effects = ui.effects.map { stringResource(effectName(it)) }
            Text(
                if (effects.isEmpty()) stringResource(R.string.status_effects_none)
                else stringResource(R.string.status_effects, effects.joinToString()),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (ui.headroomDb > 0f) {
                Text(stringResource(R.string.status_headroom, gainLabel(-ui.headroomDb)), style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when (val label = ui.profileLabel) {
                        ProfileLabel.Unsaved -> stringResource(R.string.status_sound_unsaved)
                        is ProfileLabel.Named -> stringResource(
                            if (label.modified) R.string.status_sound_modified else R.string.status_sound_profile,
                            label.name,
                        )
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onOpenProfiles) { Text(stringResource(R.string.status_open_profiles)) }
            }
            if (ui.target is Target.Players) {
                TextButton(onClick = onDetach) { Text(stringResource(R.string.sound_detach)) }
            }
        }
    }
}

private fun effectName(effect: ActiveEffect): Int = when (effect) {
    ActiveEffect.EQUALIZER -> R.string.card_equalizer
    ActiveEffect.BASS -> R.string.card_bass
    ActiveEffect.LOUDNESS -> R.string.card_loudness
    ActiveEffect.VIRTUALIZER -> R.string.card_virtualizer
    ActiveEffect.REVERB -> R.string.card_reverb
    ActiveEffect.BALANCE -> R.string.card_balance
}

/** The one notice; notifications that are off come with the button that asks for them. */
@Composable
private fun NoticeCard(notice: Notice, onAllowNotifications: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(
                    when (notice) {
                        Notice.ENGINE_FAILED -> R.string.notice_engine_failed
                        Notice.EQ_UNAVAILABLE -> R.string.notice_eq_unavailable
                        Notice.NOTIFICATIONS_OFF -> R.string.notice_notifications_off
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (notice == Notice.NOTIFICATIONS_OFF) {
                TextButton(onClick = onAllowNotifications) { Text(stringResource(R.string.notice_notifications_allow)) }
            }
        }
    }
}

/** The presets by group; own presets can be deleted. */
@Composable
private fun PresetList(
    presets: List<Preset>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    val groups = presets.groupBy(::presetGroup)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.dialog_cancel)) } },
        title = { Text(stringResource(R.string.presets_title)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                PresetGroup.entries.forEach { group ->
                    val members = groups[group].orEmpty()
                    if (members.isEmpty()) return@forEach
                    item(key = group.name) {
                        Text(
                            stringResource(
                                when (group) {
                                    PresetGroup.TONE -> R.string.presets_group_tone
                                    PresetGroup.MUSIC -> R.string.presets_group_music
                                    PresetGroup.MEDIA -> R.string.presets_group_media
                                    PresetGroup.OWN -> R.string.presets_group_own
                                },
                            ),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    items(members, key = { it.id }) { preset ->
                        val label = presetLabel(preset)
                        ListItem(
                            headlineContent = {
                                Text(
                                    label,
                                    color = if (preset.id == selected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            trailingContent = if (preset.builtIn) null else {
                                {
                                    IconButton(onClick = { onDelete(preset.id) }) {
                                        Icon(Icons.Rounded.Delete, contentDescription = stringResource(R.string.presets_delete, label))
                                    }
                                }
                            },
                            modifier = Modifier.clickable { onSelect(preset.id) },
                        )
                    }
                }
            }
        },
    )
}
