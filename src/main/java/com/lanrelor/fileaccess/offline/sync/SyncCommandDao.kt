package com.lanrelor.fileaccess.offline.sync

import kotlinx.coroutines.flow.Flow

/**
 * Status arguments are the CommandQueue.STATUS_* strings, and projectId scopes every query.
 */
interface SyncCommandDao {
    suspend fun upsert(command: SyncCommandEntity)

    suspend fun listCommands(projectId: String): List<SyncCommandEntity>

    suspend fun listPendingCommands(projectId: String): List<SyncCommandEntity>

    suspend fun listPendingRelativePaths(projectId: String): List<String>

    suspend fun countActive(projectId: String): Int

    fun observeActiveCommands(projectId: String): Flow<List<SyncCommandEntity>>

    suspend fun updateStatus(commandId: String, status: String)

    suspend fun updateStatus(commandIds: List<String>, status: String)
}
