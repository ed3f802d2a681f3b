/*
 * Room row holding one profile's state as JSON text and a change time that orders lists.
 */
package io.ellelio.pegel.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "profile",
    indices = [Index("name", unique = true)],
)
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val stateJson: String,
    val updatedAt: Long,
)
