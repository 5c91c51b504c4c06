/*
 * Room database at schema version 1, with no exported schema, holding only SyncCommandEntity rows
 * and exposing their DAO.
 */
package com.lanrelor.fileaccess.offline.sync

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SyncCommandEntity::class], version = 1, exportSchema = false)
internal abstract class SyncCommandRoomDatabase : RoomDatabase() {
    abstract fun syncCommandDao(): SyncCommandDao
}
