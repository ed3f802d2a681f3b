/*
 * Turns stored profiles and devices into list rows for the Profiles screen's two tabs. Both
 * functions are pure and depend only on their arguments.
 */
package io.ellelio.pegel.ui.profiles

import io.ellelio.pegel.data.DeviceEntity
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.OutputDevice

/** Pure rows-from-entities mapper — unit-testable without Android. */
fun buildProfileRows(
    profiles: List<Profile>,
    activeId: Long?,
    modified: Boolean,
    devices: List<DeviceEntity>,
): List<ProfileRow> = profiles.map { p ->
    val active = activeId != null && p.id == activeId
    // With a null activeId no row is active, so every row's modified is false.
    ProfileRow(
        profile = p,
        active = active,
        // Only the active profile can carry unsaved changes.
        modified = active && modified,
        boundTo = devices.filter { it.profileId == p.id },
    )
}

/**
 * Devices page: the built-in speaker first, then known externals and a currently-connected
 * external we've never seen, sorted by label.
 */
fun buildDeviceRows(devices: List<DeviceEntity>, connected: OutputDevice?): List<DeviceRow> {
    // Used only to look up the speaker's binding and to test whether the connected device is
    // already stored; a later duplicate key wins.
    val byKey = devices.associateBy { it.key }
    // The speaker row always exists, even with no stored entity, in which case it is unbound.
    val speaker = DeviceRow(
        key = OutputDevice.SPEAKER_KEY,
        label = "",
        kind = DeviceKind.SPEAKER,
        profileId = byKey[OutputDevice.SPEAKER_KEY]?.profileId,
        connected = connected?.key == OutputDevice.SPEAKER_KEY,
        forgettable = false,
    )
    val known = devices.filter { it.key != OutputDevice.SPEAKER_KEY }.map { d ->
        DeviceRow(
            key = d.key,
            label = d.label,
            kind = OutputDevice.kindOfKey(d.key),
            profileId = d.profileId,
            connected = connected?.key == d.key,
            forgettable = true,
        )
    }.toMutableList()
    // A connected external with no stored entity gets an unbound row.
    if (connected != null && connected.key != OutputDevice.SPEAKER_KEY &&
        connected.key !in byKey
    ) {
        known += DeviceRow(
            key = connected.key,
            label = connected.name.trim(),
            kind = connected.kind,
            profileId = null,
            connected = true,
            forgettable = true,
        )
    }
    // Labels sort case-insensitively, so "amp" comes before "Buds"; the speaker always stays
    // first.
    return listOf(speaker) + known.sortedBy { it.label.lowercase() }
}
