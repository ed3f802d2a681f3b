package io.ellelio.pegel.ui.profiles

import io.ellelio.pegel.data.Profile

/** State for the Profiles screen — both tabs in one observable object. */
data class ProfilesUi(
    val rows: List<ProfileRow> = emptyList(),
    val devices: List<DeviceRow> = buildDeviceRows(emptyList(), null),
    /** A profile that was just changed, if any. */
    val changed: Profile? = null,
)
