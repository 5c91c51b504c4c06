/*
 * Records and tracks each project's sync commands on top of the DAO. enqueue builds a command with
 * a random id, the injected clock's time and PENDING status, then stores it. markStatus moves
 * commands between statuses, and the list, observe and count calls read them back through the DAO.
 * nowProvider defaults to the system clock and can be replaced with a fixed one.
 */
package com.lanrelor.fileaccess.offline.sync

import java.util.UUID
import kotlinx.coroutines.flow.Flow

class CommandQueue(
    private val dao: SyncCommandDao,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // These strings are stored in rows and also built into the DAO's SQL, so changing a value
    // changes which existing rows those queries match.
    companion object {
        const val TYPE_CREATE_FILE = "CREATE_FILE"
        const val TYPE_CREATE_DIR = "CREATE_DIR"
        const val TYPE_WRITE_FILE = "WRITE_FILE"
        const val TYPE_DELETE = "DELETE"

        const val STATUS_PENDING = "PENDING"
        const val STATUS_SYNCING = "SYNCING"
        const val STATUS_DONE = "DONE"
        /**
         * A CONFLICT command still counts as active, because the active queries exclude only DONE,
         * but its path is not reported by pendingRelativePaths.
         */
        const val STATUS_CONFLICT = "CONFLICT"
    }

    suspend fun enqueue(
        projectId: String,
        type: String,
        relativePath: String,
        baseEtag: String?,
    ): SyncCommandEntity {
        val command = SyncCommandEntity(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            type = type,
            relativePath = relativePath,
            baseEtag = baseEtag,
            createdAt = nowProvider(),
            status = STATUS_PENDING,
        )
        // The fresh UUID means the replace-on-conflict upsert acts as a plain insert here.
        dao.upsert(command)
        return command
    }

    // Stores a command the caller built, and replaces any row that has the same id.
    suspend fun enqueue(command: SyncCommandEntity) {
        dao.upsert(command)
    }

    fun observeActiveCommands(projectId: String): Flow<List<SyncCommandEntity>> {
        return dao.observeActiveCommands(projectId)
    }

    suspend fun listCommands(projectId: String): List<SyncCommandEntity> {
        return dao.listCommands(projectId)
    }

    suspend fun listPendingCommands(projectId: String): List<SyncCommandEntity> {
        return dao.listPendingCommands(projectId)
    }

    suspend fun markStatus(commandId: String, status: String) {
        dao.updateStatus(commandId, status)
    }

    suspend fun markStatus(commandIds: List<String>, status: String) {
        // An empty list returns before any DAO call, so no UPDATE with an empty IN list runs.
        if (commandIds.isEmpty()) return
        dao.updateStatus(commandIds, status)
    }

    suspend fun pendingRelativePaths(projectId: String): Set<String> {
        // Reads paths of PENDING and SYNCING rows, and the set drops any path repeated after
        // normalising.
        return dao.listPendingRelativePaths(projectId)
            .map(::normalizeRelativePath)
            .toSet()
    }

    suspend fun hasPendingCommands(projectId: String): Boolean {
        // Counts every status except DONE, so CONFLICT commands keep this true.
        return dao.countActive(projectId) > 0
    }

    private fun normalizeRelativePath(path: String): String {
        // For example, " /a//b/ " trims to "/a//b/", then to "a//b", then collapses to "a/b".
        return path.trim().trim('/').replace(Regex("/{2,}"), "/")
    }
}
