/*
 * Reads and writes the profile table through Room, newest updatedAt first; setState and setName
 * change one column plus updatedAt, so a larger now moves the row to the front.
 */
package io.ellelio.pegel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profile ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profile ORDER BY updatedAt DESC")
    suspend fun all(): List<ProfileEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM profile WHERE id = :id")
    suspend fun byId(id: Long): ProfileEntity?

    @Query("SELECT * FROM profile WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): ProfileEntity?

    @Insert
    suspend fun insert(p: ProfileEntity): Long

    @Query("UPDATE profile SET stateJson = :stateJson, updatedAt = :now WHERE id = :id")
    suspend fun setState(id: Long, stateJson: String, now: Long)

    /**
     * A name already held by another row violates the unique index, so this update fails.
     */
    @Query("UPDATE profile SET name = :name, updatedAt = :now WHERE id = :id")
    suspend fun setName(id: Long, name: String, now: Long)

    @Query("DELETE FROM profile WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM profile")
    suspend fun clear()
}
