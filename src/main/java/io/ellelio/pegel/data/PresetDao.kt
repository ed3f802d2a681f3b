/*
 * Reads and writes the preset table through Room; observeAll re-emits the list whenever the table
 * changes, while all returns one snapshot, both in case-insensitive name order.
 */
package io.ellelio.pegel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PresetDao {
    @Query("SELECT * FROM preset ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<PresetEntity>>

    @Query("SELECT * FROM preset ORDER BY name COLLATE NOCASE")
    suspend fun all(): List<PresetEntity>

    /**
     * Matches names case-sensitively, unlike the sort order above.
     */
    @Query("SELECT * FROM preset WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): PresetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(p: PresetEntity): Long

    @Query("DELETE FROM preset WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM preset")
    suspend fun clear()
}
