/*
 * Room database over the profile, preset and device tables at schema version 2. It gives one DAO
 * per table and a list of migrations for upgrading older files.
 */
package io.ellelio.pegel.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ProfileEntity::class, PresetEntity::class, DeviceEntity::class], version = 2)
abstract class PegelDatabase : RoomDatabase() {
    abstract fun profiles(): ProfileDao

    abstract fun presets(): PresetDao

    abstract fun devices(): DeviceDao

    companion object {
        /** v1 → v2: adds the nullable type and suggestion columns to devices. */
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Both columns are nullable TEXT without defaults, so existing rows get NULL.
                    // This matches DeviceEntity's `type` and `suggestion` fields, which default to
                    // null.
                    db.execSQL("ALTER TABLE devices ADD COLUMN type TEXT")
                    db.execSQL("ALTER TABLE devices ADD COLUMN suggestion TEXT")
                }
            }

        /** All migrations. */
        val MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)
    }
}
