package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SoundState

/** A profile in the backup. */
data class BackupProfile(
    val name: String,
    val state: SoundState,
)
