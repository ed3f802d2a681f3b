package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SoundState

/**
 * Snapshot of settings, working sound state and active profile id.
 */
data class Stored(
    val settings: Settings,
    val working: SoundState,
    val activeProfileId: Long?,
    // Key of the last known device; null when none.
    val lastDeviceKey: String? = null,
)
