package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SoundState

/** A stored sound state with its id and name. */
data class Profile(
    val id: Long,
    val name: String,
    val state: SoundState,
)
