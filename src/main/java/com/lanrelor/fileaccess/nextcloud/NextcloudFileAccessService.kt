/*
 * Adapts a remote file provider to the project file-access interface by keeping in-memory sessions
 * keyed by a random project id. openProject checks that a remote folder holds a .scrivx file and
 * registers a session for it. Each later per-project call looks the session up under a lock, joins
 * the project-relative path onto the stored remote root and delegates to the provider. Writes and
 * deletes stat the target first and pass its etag on, while creates refuse any existing path.
 * After closeProject, calls with that handle throw, and caching and syncing do nothing beyond that
 * handle check.
 */
package com.lanrelor.fileaccess.nextcloud

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.FileAccessService
import com.lanrelor.fileaccess.FileStat
import com.lanrelor.fileaccess.ProjectHandle
import com.lanrelor.fileaccess.ProviderType
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.fileaccess.RemoteEntry
import com.lanrelor.fileaccess.RemoteFileAccessProvider
import com.lanrelor.fileaccess.SyncState
import com.lanrelor.fileaccess.SyncStatus
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class NextcloudFileAccessService(
    private val remoteProvider: RemoteFileAccessProvider,
) : FileAccessService {

    /**
     * Guards sessionsById; it is held only for the map access itself, never across a suspending
     * provider call.
     */
    private val lock = Any()
    private val sessionsById = mutableMapOf<String, ProjectSession>()

    override suspend fun testConnection(config: RemoteAccountConfig) {
        remoteProvider.testConnection(config)
    }

    override suspend fun listRemoteEntries(config: RemoteAccountConfig, remotePath: String): List<RemoteEntry> {
        return remoteProvider.listEntries(config, normalizeAbsolutePath(remotePath))
    }

    override suspend fun openProject(config: RemoteAccountConfig, remoteProjectPath: String): ProjectHandle {
        val normalizedProjectPath = normalizeAbsolutePath(remoteProjectPath)
        val entries = remoteProvider.listEntries(config, normalizedProjectPath)
        // Only non-directory entries whose names end in .scrivx, in any letter case, qualify the
        // folder as a project.
        val hasScrivx = entries.any { !it.isDirectory && it.name.endsWith(".scrivx", ignoreCase = true) }
        if (!hasScrivx) {
            throw FileAccessException.NotFound("$normalizedProjectPath/*.scrivx")
        }

        // For "/Books/Novel" this gives "Novel"; the root "/" yields an empty name and is rejected
        // below.
        val displayName = normalizedProjectPath.substringAfterLast('/')
        if (displayName.isBlank()) {
            throw FileAccessException.NotFound(normalizedProjectPath)
        }

        // A fresh id is drawn on every open, so opening the same path twice creates two
        // independent sessions and handles.
        val projectId = "nextcloud-${UUID.randomUUID()}"
        // remoteUri trims trailing slashes from the server URL before appending the path, which
        // always starts with one slash, so exactly one slash separates them.
        val handle = ProjectHandle(
            projectId = projectId,
            displayName = displayName,
            remoteUri = "${config.serverUrl.trimEnd('/')}$normalizedProjectPath",
            providerType = ProviderType.NEXTCLOUD,
        )
        synchronized(lock) {
            // Each session starts idle, and nothing in this class changes its status later.
            sessionsById[projectId] = ProjectSession(
                handle = handle,
                config = config,
                remoteProjectPath = normalizedProjectPath,
                syncStatus = MutableStateFlow(IDLE_SYNC_STATUS),
            )
        }
        return handle
    }

    override suspend fun closeProject(handle: ProjectHandle) {
        synchronized(lock) {
            // Removing an unknown or already closed id is silently ignored.
            sessionsById.remove(handle.projectId)
        }
    }

    override suspend fun listDirectory(handle: ProjectHandle, path: String): List<String> {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        // Returns bare entry names, not full paths, sorted in natural string order.
        return remoteProvider.listEntries(session.config, absolutePath).map { it.name }.sorted()
    }

    override suspend fun readFile(handle: ProjectHandle, path: String): ByteArray {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        return remoteProvider.download(session.config, absolutePath)
    }

    override suspend fun ensureCached(handle: ProjectHandle, path: String) {
        // Only checks that the handle is still open.
        requireSession(handle)
    }

    override suspend fun writeFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        // A missing path is an error here, so writeFile only overwrites files that already exist
        // and never creates them.
        val currentStat = remoteProvider.stat(session.config, absolutePath)
            ?: throw FileAccessException.NotFound(absolutePath)
        if (currentStat.isDirectory) {
            throw FileAccessException.InvalidOperation(
                path = absolutePath,
                reason = "path is a directory, not a file",
            )
        }
        // The etag from the stat just above is handed to upload alongside the new bytes.
        remoteProvider.upload(session.config, absolutePath, bytes, currentStat.etag)
    }

    override suspend fun createFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        val currentStat = remoteProvider.stat(session.config, absolutePath)
        // Anything already at the path, file or directory, counts as a conflict; the upload then
        // passes no etag.
        if (currentStat != null) {
            throw FileAccessException.ConflictDetected(absolutePath)
        }
        remoteProvider.upload(session.config, absolutePath, bytes, null)
    }

    override suspend fun createDirectory(handle: ProjectHandle, path: String) {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        val currentStat = remoteProvider.stat(session.config, absolutePath)
        if (currentStat != null) {
            throw FileAccessException.ConflictDetected(absolutePath)
        }
        remoteProvider.mkdir(session.config, absolutePath)
    }

    override suspend fun delete(handle: ProjectHandle, path: String) {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        val currentStat = remoteProvider.stat(session.config, absolutePath)
            ?: throw FileAccessException.NotFound(absolutePath)
        // As in writeFile, the etag read by the preceding stat is passed along with the delete.
        remoteProvider.delete(session.config, absolutePath, currentStat.etag)
    }

    override suspend fun exists(handle: ProjectHandle, path: String): Boolean {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        return remoteProvider.stat(session.config, absolutePath) != null
    }

    override suspend fun stat(handle: ProjectHandle, path: String): FileStat? {
        val session = requireSession(handle)
        val absolutePath = resolveProjectPath(session, path)
        return remoteProvider.stat(session.config, absolutePath)
    }

    /**
     * Not suspending; a stale handle throws at call time rather than when the flow is collected.
     */
    override fun syncStatus(handle: ProjectHandle): Flow<SyncStatus> = requireSession(handle).syncStatus.asStateFlow()

    override suspend fun syncNow(handle: ProjectHandle) {
        // Only checks that the handle is still open.
        requireSession(handle)
    }

    private fun requireSession(handle: ProjectHandle): ProjectSession {
        // The lookup result leaves the lock before the null check, so the exception is built and
        // thrown outside it.
        return synchronized(lock) { sessionsById[handle.projectId] }
            ?: throw FileAccessException.InvalidOperation(
                path = handle.projectId,
                reason = "project handle is stale or closed",
            )
    }

    private fun resolveProjectPath(session: ProjectSession, projectRelativePath: String): String {
        val normalizedRelativePath = normalizeRelativePath(projectRelativePath)
        // An empty, whitespace-only or all-slash path resolves to the project root itself.
        if (normalizedRelativePath.isBlank()) {
            return session.remoteProjectPath
        }
        return "${session.remoteProjectPath}/$normalizedRelativePath"
    }

    /**
     * Trims whitespace, then strips leading and trailing slashes, then collapses slash runs; "
     * //a//b/ " becomes "a/b".
     */
    private fun normalizeRelativePath(path: String): String {
        return path
            .trim()
            .trim('/')
            .replace(Regex("""/+"""), "/")
    }

    private fun normalizeAbsolutePath(path: String): String {
        val normalized = normalizeRelativePath(path)
        // "Books//Novel/" becomes "/Books/Novel", and "" or "/" becomes "/".
        return if (normalized.isBlank()) "/" else "/$normalized"
    }

    /**
     * Ties a handle to the account config and normalized remote root that all its path operations
     * use.
     */
    private class ProjectSession(
        val handle: ProjectHandle,
        val config: RemoteAccountConfig,
        val remoteProjectPath: String,
        val syncStatus: MutableStateFlow<SyncStatus>,
    )

    private companion object {
        /**
         * The initial status given to every new session's flow.
         */
        val IDLE_SYNC_STATUS = SyncStatus(
            SyncState.IDLE,
            0,
            null,
            null,
            emptyList(),
        )
    }
}
