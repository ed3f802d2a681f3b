package io.ellelio.pegel.ui.profiles

import io.ellelio.pegel.data.DeviceEntity
import io.ellelio.pegel.data.Profile

/** One profile plus the facts the list shows — which bound devices reference it and whether it's active. */
data class ProfileRow(
    val profile: Profile,
    /** Whether this is the active profile. */
    val active: Boolean,
    /** This profile is the active one with unsaved changes. */
    val modified: Boolean,
    /** Devices currently bound to this profile. */
    val boundTo: List<DeviceEntity>,
)
