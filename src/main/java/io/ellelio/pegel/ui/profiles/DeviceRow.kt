package io.ellelio.pegel.ui.profiles

import io.ellelio.pegel.device.DeviceKind

/** One device on the Devices tab — the built-in speaker, a known external, or a seen-but-unknown one. */
data class DeviceRow(
    val key: String,
    val label: String,
    val kind: DeviceKind,
    /** The profile it's bound to, or null when unbound. */
    val profileId: Long?,
    /** Currently connected. */
    val connected: Boolean,
    /** Whether it can be forgotten. Never offered for the speaker. */
    val forgettable: Boolean,
)
