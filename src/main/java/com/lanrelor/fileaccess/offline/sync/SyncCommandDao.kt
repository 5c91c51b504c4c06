/*
 * Defines Room queries on the sync_commands table, each limited to one project. The list queries
 * sort by createdAt, so commands come back in creation order. Status filters use CommandQueue's
 * constants, and "active" means any status other than DONE.
 */
package com.lanrelor.fileaccess.offline.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncCommandDao {
    /**
     * A command with an existing id overwrites that whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(command: SyncCommandEntity)

    @Query("SELECT * FROM sync_commands WHERE projectId = :projectId ORDER BY createdAt")
    suspend fun listCommands(projectId: String): List<SyncCommandEntity>

    @Query("SELECT * FROM sync_commands WHERE projectId = :projectId AND status = '${CommandQueue.STATUS_PENDING}' ORDER BY createdAt")
    suspend fun listPendingCommands(projectId: String): List<SyncCommandEntity>

    /**
     * The query has no DISTINCT and no ordering, so a path can appear more than once.
     */
    @Query("SELECT relativePath FROM sync_commands WHERE projectId = :projectId AND status IN ('${CommandQueue.STATUS_PENDING}', '${CommandQueue.STATUS_SYNCING}')")
    suspend fun listPendingRelativePaths(projectId: String): List<String>

    @Query("SELECT COUNT(*) FROM sync_commands WHERE projectId = :projectId AND status != '${CommandQueue.STATUS_DONE}'")
    suspend fun countActive(projectId: String): Int

    /**
     * Room re-emits the list whenever the sync_commands table changes.
     */
    @Query("SELECT * FROM sync_commands WHERE projectId = :projectId AND status != '${CommandQueue.STATUS_DONE}' ORDER BY createdAt")
    fun observeActiveCommands(projectId: String): Flow<List<SyncCommandEntity>>

    @Query("UPDATE sync_commands SET status = :status WHERE id = :commandId")
    suspend fun updateStatus(commandId: String, status: String)

    /**
     * Room expands the list into one placeholder per id inside IN.
     */
    @Query("UPDATE sync_commands SET status = :status WHERE id IN (:commandIds)")
    suspend fun updateStatus(commandIds: List<String>, status: String)
}
