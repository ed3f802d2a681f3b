package io.ellelio.pegel.data

/** An EQ preset in the backup. */
data class BackupPreset(
    val name: String,
    val gainsDb: List<Float>,
)
