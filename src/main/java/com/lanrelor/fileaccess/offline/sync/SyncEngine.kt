/*
 * Replays a project's queued offline file commands against a remote provider and reports the
 * outcome of the run. processQueue checks connectivity, fetches the pending commands, coalesces
 * them, and sends each one through processCommand, then marks its source commands done or
 * conflicted in the queue. On a conflict it uploads the cached local bytes to a sibling
 * ".conflict_android" path. An Unavailable error stops the run and returns ERROR with the
 * conflicts gathered so far. Remote paths come from joining the normalized project root with each
 * command's relative path.
 */
package com.lanrelor.fileaccess.offline.sync

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.fileaccess.RemoteFileAccessProvider
import com.lanrelor.fileaccess.SyncState
import com.lanrelor.fileaccess.offline.ConnectivityChecker
import com.lanrelor.fileaccess.offline.cache.ProjectCache
import java.time.Instant

class SyncEngine(
    private val remoteProvider: RemoteFileAccessProvider,
    private val commandQueue: CommandQueue,
    private val projectCache: ProjectCache,
    private val connectivityChecker: ConnectivityChecker,
    private val commandCoalescer: CommandCoalescer = CommandCoalescer()
) {
    suspend fun processQueue(
        projectId: String,
        config: RemoteAccountConfig,
        remoteProjectPath: String
    ): SyncRunResult {
        if (!connectivityChecker.isOnline()) {
            return SyncRunResult(SyncState.OFFLINE, emptyList(), null, null)
        }

        val pending = commandQueue.listPendingCommands(projectId)
        if (pending.isEmpty()) {
            return SyncRunResult(SyncState.IDLE, emptyList(), null, null)
        }

        // A linked set keeps conflict paths in first-seen order and drops duplicates when several
        // coalesced commands conflict on the same file.
        val conflicts = linkedSetOf<String>()
        val coalescedCommands = commandCoalescer.coalesce(pending)
        for (coalescedCommand in coalescedCommands) {
            val command = coalescedCommand.command
            try {
                processCommand(command, projectId, config, remoteProjectPath)
                // Every source command id behind a coalesced entry is marked together, so merged
                // commands always share one outcome.
                commandQueue.markStatus(coalescedCommand.sourceCommandIds, CommandQueue.STATUS_DONE)
            } catch (_: FileAccessException.ConflictDetected) {
                try {
                    uploadConflictCopy(command, projectId, config, remoteProjectPath)
                } catch (error: FileAccessException.Unavailable) {
                    // Returning here leaves this command and every later one unmarked in the
                    // queue, and the result carries no sync time.
                    return SyncRunResult(SyncState.ERROR, conflicts.toList(), null, error.message)
                }
                commandQueue.markStatus(coalescedCommand.sourceCommandIds, CommandQueue.STATUS_CONFLICT)
                conflicts += command.relativePath
            } catch (error: FileAccessException.Unavailable) {
                return SyncRunResult(SyncState.ERROR, conflicts.toList(), null, error.message)
            }
        }

        // A sync time is set only when the loop finishes. The state becomes CONFLICT if at least
        // one command conflicted, even when all the others succeeded.
        return SyncRunResult(
            if (conflicts.isEmpty()) SyncState.IDLE else SyncState.CONFLICT,
            conflicts.toList(),
            Instant.now(),
            null
        )
    }

    private suspend fun processCommand(
        command: SyncCommandEntity,
        projectId: String,
        config: RemoteAccountConfig,
        remoteProjectPath: String
    ) {
        val absolutePath = resolveAbsolutePath(remoteProjectPath, command.relativePath)
        when (command.type) {
            CommandQueue.TYPE_WRITE_FILE -> {
                val bytes = projectCache.read(projectId, command.relativePath)
                // The command's base etag goes with the upload, and the returned etag is written
                // back so the cache records the version the remote now holds.
                val etag = remoteProvider.upload(
                    config,
                    absolutePath,
                    bytes,
                    command.baseEtag,
                    null
                )
                projectCache.updateEtag(projectId, command.relativePath, etag)
            }

            CommandQueue.TYPE_CREATE_FILE -> {
                val bytes = projectCache.read(projectId, command.relativePath)
                // Unlike a write, no base etag is sent and "*" is passed in the final argument.
                val etag = remoteProvider.upload(
                    config,
                    absolutePath,
                    bytes,
                    null,
                    "*"
                )
                projectCache.updateEtag(projectId, command.relativePath, etag)
            }

            CommandQueue.TYPE_CREATE_DIR -> {
                remoteProvider.mkdir(config, absolutePath)
            }

            CommandQueue.TYPE_DELETE -> {
                remoteProvider.delete(
                    config,
                    absolutePath,
                    command.baseEtag
                )
            }

            else -> {
                // InvalidOperation is not caught in processQueue, so an unknown type propagates
                // out of the whole run and leaves its commands unmarked.
                throw FileAccessException.InvalidOperation(
                    command.relativePath,
                    "unknown sync command type: ${command.type}"
                )
            }
        }
    }

    private suspend fun uploadConflictCopy(
        command: SyncCommandEntity,
        projectId: String,
        config: RemoteAccountConfig,
        remoteProjectPath: String
    ) {
        // If the cache has no entry or the entry is a directory, nothing is uploaded, but the
        // caller still marks the command as a conflict.
        val localBytes = readLocalBytesOrNull(projectId, command.relativePath) ?: return
        val conflictRelativePath = "${command.relativePath}.conflict_android"
        val conflictAbsolutePath = resolveAbsolutePath(remoteProjectPath, conflictRelativePath)
        remoteProvider.upload(
            config,
            conflictAbsolutePath,
            localBytes,
            null,
            "*"
        )
    }

    private fun readLocalBytesOrNull(projectId: String, relativePath: String): ByteArray? {
        val stat = projectCache.stat(projectId, relativePath) ?: return null
        if (stat.isDirectory) return null
        return projectCache.read(projectId, relativePath)
    }

    private fun resolveAbsolutePath(remoteProjectPath: String, relativePath: String): String {
        // Trims whitespace and slashes and collapses repeated slashes, so " /team//proj/ " becomes
        // "team/proj".
        val projectRoot = remoteProjectPath.trim().trim('/').replace(Regex("/{2,}"), "/")
        if (relativePath.isBlank()) {
            // A blank relative path resolves to the project root itself, or to "/" when the root
            // is blank too.
            return if (projectRoot.isBlank()) "/" else "/$projectRoot"
        }
        val relative = relativePath.trim().trim('/').replace(Regex("/{2,}"), "/")
        val prefix = if (projectRoot.isBlank()) "" else "/$projectRoot"
        // Example: root "team/proj" with relative "docs//a.txt/" gives "/team/proj/docs/a.txt". A
        // blank root gives "/docs/a.txt".
        return "$prefix/$relative"
    }
}
