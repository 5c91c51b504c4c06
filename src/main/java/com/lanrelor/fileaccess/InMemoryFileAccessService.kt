/*
 * Keeps project file trees entirely in memory behind FileAccessService, with remote listings
 * supplied through setRemoteEntries rather than fetched. openProject checks the account fields and
 * creates a session whose tree is a flat map from normalized relative path to node, with the empty
 * string as root. It returns a handle whose projectId keys that session. The project calls shown
 * look the session up by handle while holding one shared lock, and fail with NotFound once
 * closeProject has removed it. File bytes are copied on the way in and out, so callers do not
 * share arrays with the tree.
 */
package com.lanrelor.fileaccess

import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryFileAccessService(
    private val clock: Clock = Clock.systemUTC(),
) : FileAccessService {
    private val lock = Any()
    /**
     * Ids count up from 1 and are not reused after close, so a stale handle cannot reach a newer
     * session.
     */
    private val projectCounter = AtomicLong(0L)
    private val sessionsById = mutableMapOf<String, ProjectSession>()
    /**
     * Keyed by the normalizeRemotePath form, so "a/b/" and "/a/b" find the same listing.
     */
    private val remoteEntriesByPath = mutableMapOf<String, List<RemoteEntry>>()

    fun setRemoteEntries(remotePath: String, entries: List<RemoteEntry>) {
        synchronized(lock) {
            remoteEntriesByPath[normalizeRemotePath(remotePath)] = entries
        }
    }

    override suspend fun testConnection(config: RemoteAccountConfig) {
        // Only checks that the three fields are non-blank; nothing is contacted.
        if (config.serverUrl.isBlank() || config.username.isBlank() || config.appPassword.isBlank()) {
            throw FileAccessException.Unauthorized
        }
    }

    override suspend fun listRemoteEntries(
        config: RemoteAccountConfig,
        remotePath: String,
    ): List<RemoteEntry> {
        testConnection(config)
        return synchronized(lock) {
            remoteEntriesByPath[normalizeRemotePath(remotePath)].orEmpty()
        }
    }

    override suspend fun openProject(
        config: RemoteAccountConfig,
        remoteProjectPath: String,
    ): ProjectHandle {
        testConnection(config)

        val normalizedProjectPath = normalizeRemotePath(remoteProjectPath)
        // For "/docs/proj" this gives "proj"; a blank or "/" path normalizes to "/" and yields an
        // empty name, so it is rejected.
        val displayName = normalizedProjectPath.substringAfterLast('/')
        if (displayName.isBlank()) {
            throw FileAccessException.NotFound(remoteProjectPath)
        }

        val projectId = "project-${projectCounter.incrementAndGet()}"
        // remoteUri strips trailing slashes from the server URL before appending the path, which
        // already starts with one, so exactly one slash joins them.
        val handle = ProjectHandle(
            projectId = projectId,
            displayName = displayName,
            remoteUri = "${config.serverUrl.trimEnd('/')}$normalizedProjectPath",
            providerType = ProviderType.NEXTCLOUD,
        )

        synchronized(lock) {
            // Each open starts from a tree holding only the root directory, so opening the same
            // path twice gives two independent, empty sessions.
            sessionsById[projectId] = ProjectSession(
                handle = handle,
                tree = mutableMapOf("" to InMemoryNode.directory(clock.instant())),
                syncStatus = MutableStateFlow(SyncStatus(SyncState.IDLE, 0, null, null, emptyList())),
            )
        }

        return handle
    }

    override suspend fun closeProject(handle: ProjectHandle) {
        synchronized(lock) {
            sessionsById.remove(handle.projectId)
        }
    }

    override suspend fun listDirectory(handle: ProjectHandle, path: String): List<String> {
        return synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)
            val directory = requireNode(session, normalizedPath)
            if (!directory.isDirectory) {
                throw FileAccessException.InvalidOperation(normalizedPath, "path is a file, not a directory")
            }

            // The root matches every key; otherwise only keys under "path/" match, so listing "a"
            // does not pick up "ab/x".
            val prefix = if (normalizedPath.isEmpty()) "" else "$normalizedPath/"
            // Keys are flat, so direct children come from cutting each descendant at its next
            // slash: under "a", key "a/b/c" yields "b". toSet collapses repeats and the result is
            // sorted lexically.
            session.tree.keys.asSequence()
                .filter { it != normalizedPath }
                .filter { it.startsWith(prefix) }
                .map { it.removePrefix(prefix).substringBefore("/") }
                .filter { it.isNotEmpty() }
                .toSet()
                .sorted()
        }
    }

    override suspend fun readFile(handle: ProjectHandle, path: String): ByteArray {
        return synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)
            val node = requireNode(session, normalizedPath)
            if (node.isDirectory) {
                throw FileAccessException.InvalidOperation(normalizedPath, "path is a directory, not a file")
            }
            // A file node whose bytes are null reads as an empty array.
            node.bytes?.copyOf() ?: ByteArray(0)
        }
    }

    /**
     * Availability offline reduces to existence here; a missing path reports NotCachedOffline
     * rather than NotFound.
     */
    override suspend fun ensureCached(handle: ProjectHandle, path: String) {
        if (!exists(handle, path)) {
            throw FileAccessException.NotCachedOffline(normalizePath(path))
        }
    }

    override suspend fun writeFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)
            // Only existing files can be written; new paths must go through createFile. Each write
            // sets a fresh timestamp and etag.
            val node = requireNode(session, normalizedPath)
            if (node.isDirectory) {
                throw FileAccessException.InvalidOperation(normalizedPath, "path is a directory, not a file")
            }
            node.bytes = bytes.copyOf()
            node.lastModified = clock.instant()
            node.etag = generateEtag()
        }
    }

    override suspend fun createFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)

            if (session.tree.containsKey(normalizedPath)) {
                throw FileAccessException.ConflictDetected(normalizedPath)
            }

            // There is no recursive creation: "a/b/c" fails with NotFound("a/b") until "a/b"
            // exists as a directory.
            requireParentDirectory(session, normalizedPath)
            session.tree[normalizedPath] = InMemoryNode.file(
                bytes = bytes.copyOf(),
                now = clock.instant(),
                etag = generateEtag(),
            )
        }
    }

    override suspend fun createDirectory(handle: ProjectHandle, path: String) {
        synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)

            if (session.tree.containsKey(normalizedPath)) {
                throw FileAccessException.ConflictDetected(normalizedPath)
            }

            requireParentDirectory(session, normalizedPath)
            session.tree[normalizedPath] = InMemoryNode.directory(clock.instant())
        }
    }

    override suspend fun delete(handle: ProjectHandle, path: String) {
        synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)

            if (normalizedPath.isEmpty()) {
                throw FileAccessException.InvalidOperation(normalizedPath, "cannot delete project root")
            }

            if (session.tree[normalizedPath] == null) {
                throw FileAccessException.NotFound(normalizedPath)
            }

            // Collects the node and all descendants into a list first, because removing entries
            // while iterating the live key view would throw ConcurrentModificationException.
            val keysToDelete = session.tree.keys.filter { key ->
                key == normalizedPath || key.startsWith("$normalizedPath/")
            }

            keysToDelete.forEach(session.tree::remove)
        }
    }

    override suspend fun exists(handle: ProjectHandle, path: String): Boolean {
        return synchronized(lock) {
            val session = requireSession(handle)
            session.tree.containsKey(normalizePath(path))
        }
    }

    override suspend fun stat(handle: ProjectHandle, path: String): FileStat? {
        return synchronized(lock) {
            val session = requireSession(handle)
            val normalizedPath = normalizePath(path)
            // Unlike readFile, a missing path returns null instead of throwing; directories report
            // size 0.
            val node = session.tree[normalizedPath] ?: return null
            FileStat(
                path = normalizedPath,
                isDirectory = node.isDirectory,
                sizeBytes = node.bytes?.size?.toLong() ?: 0L,
                lastModified = node.lastModified,
                etag = node.etag,
            )
        }
    }

    override fun syncStatus(handle: ProjectHandle): Flow<SyncStatus> {
        // Only the lookup needs the lock; the StateFlow is read without it and exposed read-only.
        val session = synchronized(lock) { requireSession(handle) }
        return session.syncStatus.asStateFlow()
    }

    override suspend fun syncNow(handle: ProjectHandle) {
        val session = synchronized(lock) { requireSession(handle) }
        // Nothing is transferred: the status goes to SYNCING and straight back to IDLE with zero
        // pending commands and lastSuccessfulSync set to now. Since StateFlow conflates,
        // collectors may never observe SYNCING.
        session.syncStatus.value = session.syncStatus.value.copy(state = SyncState.SYNCING, lastError = null)
        session.syncStatus.value = session.syncStatus.value.copy(
            state = SyncState.IDLE,
            pendingCommandCount = 0,
            lastError = null,
            lastSuccessfulSync = clock.instant(),
        )
    }

    /**
     * Every caller shown holds the lock, which the plain mutable maps rely on.
     */
    private fun requireSession(handle: ProjectHandle): ProjectSession {
        return sessionsById[handle.projectId]
            ?: throw FileAccessException.NotFound(handle.projectId)
    }

    private fun requireNode(session: ProjectSession, normalizedPath: String): InMemoryNode {
        return session.tree[normalizedPath]
            ?: throw FileAccessException.NotFound(normalizedPath)
    }

    private fun requireParentDirectory(session: ProjectSession, normalizedPath: String) {
        // A top-level path such as "a" has parent "" (the root), which the NotFound message shows
        // as "/".
        val parentPath = normalizedPath.substringBeforeLast("/", "")
        val parent = session.tree[parentPath]
            ?: throw FileAccessException.NotFound(parentPath.ifEmpty { "/" })

        if (!parent.isDirectory) {
            throw FileAccessException.InvalidOperation(parentPath, "path is a file, not a directory")
        }
    }

    private fun normalizePath(path: String): String {
        // Trims whitespace, then outer slashes, then collapses repeats: " /a//b/ " becomes "a/b",
        // and "/" or "" become "", the root.
        return path.trim().trim('/').replace(Regex("//+"), "/")
    }

    private fun normalizeRemotePath(path: String): String {
        val normalized = path.trim().trim('/')
        // Opposite convention to normalizePath: a leading slash is kept, so "docs/" becomes
        // "/docs" and a blank path becomes "/".
        return if (normalized.isEmpty()) "/" else "/$normalized"
    }

    /**
     * A random UUID wrapped in literal double quotes, new on every create or write.
     */
    private fun generateEtag(): String = "\"${UUID.randomUUID()}\""
}
