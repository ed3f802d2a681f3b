package io.ellelio.pegel.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Named EQ preset. The name is the identity (one row per name);
 * saving an existing name overwrites its gains.
 */
@Entity(tableName = "preset", indices = [Index("name", unique = true)])
data class PresetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** JSON-encoded band gains. */
    val gainsJson: String,
)
