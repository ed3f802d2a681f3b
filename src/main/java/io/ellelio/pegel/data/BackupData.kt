package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SoundState

/** Everything a backup carries: every profile, preset, device, the settings,
 *  the working curve and which profile (if any) is in use. */
data class BackupData(
    val profiles: List<BackupProfile>,
    val presets: List<BackupPreset>,
    val devices: List<BackupDevice>,
    val settings: Settings,
    val working: SoundState,
    val activeProfile: String?,
)
