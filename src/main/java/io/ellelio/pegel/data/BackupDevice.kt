package io.ellelio.pegel.data

/** One device memory in the backup. */
data class BackupDevice(
    val key: String,
    val label: String,
    val profile: String?,
    val type: String? = null,
    val suggestion: String? = null,
)
