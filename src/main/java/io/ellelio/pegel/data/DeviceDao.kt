/*
 * Room access to the devices table: insert-or-update by key, a live Flow of every row, one-shot
 * reads, and deletion by key or of all rows.
 */
package io.ellelio.pegel.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    @Upsert
    suspend fun upsert(d: DeviceEntity)

    /** All devices, changes live. */
    @Query("SELECT * FROM devices")
    fun observeAll(): Flow<List<DeviceEntity>>

    @Query("SELECT * FROM devices")
    suspend fun all(): List<DeviceEntity>

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM devices WHERE `key` = :key")
    suspend fun byKey(key: String): DeviceEntity?

    @Query("DELETE FROM devices WHERE `key` = :key")
    suspend fun delete(key: String)

    @Query("DELETE FROM devices")
    suspend fun clear()
}
