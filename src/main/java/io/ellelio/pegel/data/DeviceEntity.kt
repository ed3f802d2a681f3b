package io.ellelio.pegel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A device the user has seen: its label, its stable device key, and (via [profileId]) the
 * profile linked to it, if any.
 */
@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val key: String,
    val label: String,
    val profileId: Long?,
    val lastSeen: Long,
    val type: String? = null,
    val suggestion: String? = null,
)
