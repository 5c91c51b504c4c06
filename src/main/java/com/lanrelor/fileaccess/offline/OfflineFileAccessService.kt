/*
 * Serves project file operations from a local project cache and records every local change as a
 * queued command that the sync engine later pushes to the server. openProject normalizes the path
 * and derives a stable project id from the server URL, path and username. When online, it refuses
 * projects that have a server lock file, then downloads the .scrivx and two optional files. When
 * offline, it only checks that a .scrivx is already cached. Reads are served from the cache first
 * and fetch remotely only when online, while writes, creates and deletes change the cache before
 * enqueueing. Open sessions live in a map guarded by a lock, so every project call needs a prior
 * openProject and fails after closeProject.
 */
package com.lanrelor.fileaccess.offline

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
import com.lanrelor.fileaccess.offline.cache.CacheEvictionManager
import com.lanrelor.fileaccess.offline.cache.ProjectCache
import com.lanrelor.fileaccess.offline.sync.CommandQueue
import com.lanrelor.fileaccess.offline.sync.SyncCommandEntity
import com.lanrelor.fileaccess.offline.sync.SyncEngine
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * By default the sync engine and eviction manager are built from the same provider, cache, queue
 * and connectivity checker, so all three share one cache and one queue.
 */
class OfflineFileAccessService(
    private val remoteProvider: RemoteFileAccessProvider,
    private val projectCache: ProjectCache,
    private val commandQueue: CommandQueue,
    private val connectivityChecker: ConnectivityChecker = AlwaysOnlineConnectivityChecker,
    private val syncEngine: SyncEngine = SyncEngine(
        remoteProvider = remoteProvider,
        commandQueue = commandQueue,
        projectCache = projectCache,
        connectivityChecker = connectivityChecker,
    ),
    private val cacheEvictionManager: CacheEvictionManager = CacheEvictionManager(
        projectCache = projectCache,
        commandQueue = commandQueue,
    ),
) : FileAccessService {

    /**
     * Guards sessionsById, a plain mutable map; every read and write of the map goes through
     * synchronized(lock).
     */
    private val lock = Any()
    /**
     * Keyed by projectId. Reopening the same project replaces the old session with a fresh sync
     * state and mutex.
     */
    private val sessionsById = mutableMapOf<String, ProjectSession>()

    override suspend fun testConnection(config: RemoteAccountConfig) {
        remoteProvider.testConnection(config)
    }

    override suspend fun listRemoteEntries(config: RemoteAccountConfig, remotePath: String): List<RemoteEntry> {
        // The path is normalized first, for example " a//b/ " becomes "/a/b".
        return remoteProvider.listEntries(config, normalizeAbsolutePath(remotePath))
    }

    override suspend fun openProject(config: RemoteAccountConfig, remoteProjectPath: String): ProjectHandle {
        val normalizedProjectPath = normalizeAbsolutePath(remoteProjectPath)
        // The display name is the last path segment, so "/Novels/Book" gives "Book". Opening the
        // root "/" gives an empty name and fails with NotFound("/").
        val displayName = normalizedProjectPath.substringAfterLast('/').ifBlank {
            throw FileAccessException.NotFound(normalizedProjectPath)
        }
        // Deterministic, so the same server, path and user map to the same cache id across runs.
        val projectId = stableProjectId(config, normalizedProjectPath)
        // A trailing '/' on the server URL is dropped so the join has exactly one slash before the
        // project path.
        val handle = ProjectHandle(
            projectId = projectId,
            displayName = displayName,
            remoteUri = config.serverUrl.trimEnd('/') + normalizedProjectPath,
            providerType = ProviderType.NEXTCLOUD,
        )

        // The session is built before the downloads because they need its config and path. It is
        // registered only at the end, so any failure leaves no session behind.
        val session = ProjectSession(
            handle = handle,
            config = config,
            remoteProjectPath = normalizedProjectPath,
            runtimeSyncState = MutableStateFlow(RuntimeSyncState()),
        )

        if (connectivityChecker.isOnline()) {
            val listing = remoteProvider.listEntries(config, normalizedProjectPath)
            // Picks the first non-directory entry ending in .scrivx, ignoring case; with several
            // candidates the listing order decides.
            val scrivxName = listing.firstOrNull { !it.isDirectory && it.name.endsWith(".scrivx", ignoreCase = true) }?.name
                ?: throw FileAccessException.NotFound("$normalizedProjectPath/*.scrivx")

            // A lock file on the server means another client has the project open.
            val lockPath = "$normalizedProjectPath/Files/user.lock"
            // Any non-null stat counts as a lock, whatever kind of entry it is.
            val lockStat = remoteProvider.stat(config, lockPath)
            if (lockStat != null) {
                throw FileAccessException.ProjectLocked
            }

            // The .scrivx download is mandatory; the two Files entries are skipped only when
            // missing. All three are downloaded again on every online open.
            downloadAndCache(session = session, relativePath = scrivxName)
            downloadAndCacheIfPresent(session = session, relativePath = "Files/version.txt")
            downloadAndCacheIfPresent(session = session, relativePath = "Files/styles.xml")

            // Eviction is triggered once after the downloads rather than after each file.
            cacheEvictionManager.evictIfNeeded()
        } else {
            // Offline there is no lock check; opening succeeds only if a .scrivx is already in the
            // cached project root.
            ensureBinderSkeletonCached(projectId)
        }

        synchronized(lock) {
            sessionsById[projectId] = session
        }
        return handle
    }

    override suspend fun closeProject(handle: ProjectHandle) {
        // Only the session is dropped; cached files and queued commands stay, and later calls with
        // this handle fail in requireSession.
        synchronized(lock) {
            sessionsById.remove(handle.projectId)
        }
    }

    override suspend fun listDirectory(handle: ProjectHandle, path: String): List<String> {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)
        // Answered from the cache only, even when online.
        return projectCache.listDirectory(session.handle.projectId, normalizedPath)
    }

    override suspend fun readFile(handle: ProjectHandle, path: String): ByteArray {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)

        // A cached copy is returned without checking whether the server has a newer one.
        if (projectCache.exists(session.handle.projectId, normalizedPath)) {
            return projectCache.read(session.handle.projectId, normalizedPath)
        }

        // Offline with no cached copy reports NotCachedOffline rather than NotFound.
        if (!connectivityChecker.isOnline()) {
            throw FileAccessException.NotCachedOffline(normalizedPath)
        }

        val absolutePath = resolveAbsolutePath(session, normalizedPath)
        // fetchAndCache stores the bytes and etag, so later reads of this path hit the cache.
        val downloaded = fetchAndCache(session, normalizedPath, absolutePath)
        cacheEvictionManager.evictIfNeeded()
        return downloaded.bytes
    }

    override suspend fun ensureCached(handle: ProjectHandle, path: String) {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)

        // Same lookup as readFile, but the downloaded bytes are discarded.
        if (projectCache.exists(session.handle.projectId, normalizedPath)) {
            return
        }

        if (!connectivityChecker.isOnline()) {
            throw FileAccessException.NotCachedOffline(normalizedPath)
        }

        val absolutePath = resolveAbsolutePath(session, normalizedPath)
        fetchAndCache(session, normalizedPath, absolutePath)
        cacheEvictionManager.evictIfNeeded()
    }

    override suspend fun writeFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)
        val absolutePath = resolveAbsolutePath(session, normalizedPath)

        // Uses the cached copy's etag. An uncached file is downloaded first when online, so the
        // queued write still carries the server etag it replaces. Offline, an uncached file fails
        // with NotFound.
        val baseEtag = resolveWritableBaseEtag(session, normalizedPath, absolutePath)

        // The cache keeps the base etag rather than a new one, so it still reports the server
        // version this local edit started from.
        projectCache.write(
            projectId = session.handle.projectId,
            relativePath = normalizedPath,
            bytes = bytes,
            etag = baseEtag,
        )

        // Enqueued only after the cache write succeeded; if that write throws, nothing is queued.
        commandQueue.enqueue(
            projectId = session.handle.projectId,
            type = CommandQueue.TYPE_WRITE_FILE,
            relativePath = normalizedPath,
            baseEtag = baseEtag,
        )

        cacheEvictionManager.evictIfNeeded()
    }

    override suspend fun createFile(handle: ProjectHandle, path: String, bytes: ByteArray) {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)

        // Blank after normalization, for example "/" or "  ", means the project root.
        if (normalizedPath.isBlank()) {
            throw FileAccessException.InvalidOperation(normalizedPath, "cannot create project root as a file")
        }

        // Only the cache is checked. createFile never overwrites an existing cached entry.
        if (projectCache.exists(session.handle.projectId, normalizedPath)) {
            throw FileAccessException.ConflictDetected(normalizedPath)
        }

        // Parents are not created implicitly; a nested path needs createDirectory for each missing
        // level first.
        requireParentDirectory(session.handle.projectId, normalizedPath)

        // No etag is stored because the file has no server version yet.
        projectCache.write(
            projectId = session.handle.projectId,
            relativePath = normalizedPath,
            bytes = bytes,
        )

        commandQueue.enqueue(
            projectId = session.handle.projectId,
            type = CommandQueue.TYPE_CREATE_FILE,
            relativePath = normalizedPath,
            baseEtag = null,
        )

        cacheEvictionManager.evictIfNeeded()
    }

    override suspend fun createDirectory(handle: ProjectHandle, path: String) {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)

        // Creating the root is a silent no-op and queues nothing.
        if (normalizedPath.isBlank()) {
            return
        }

        // An existing entry of either kind is a conflict.
        if (projectCache.exists(session.handle.projectId, normalizedPath)) {
            throw FileAccessException.ConflictDetected(normalizedPath)
        }

        requireParentDirectory(session.handle.projectId, normalizedPath)

        projectCache.ensureDir(session.handle.projectId, normalizedPath)
        commandQueue.enqueue(
            projectId = session.handle.projectId,
            type = CommandQueue.TYPE_CREATE_DIR,
            relativePath = normalizedPath,
            baseEtag = null,
        )
    }

    override suspend fun delete(handle: ProjectHandle, path: String) {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)

        // A path absent from the cache is NotFound even if it exists remotely. The cached etag
        // becomes the delete's base etag.
        val currentStat = projectCache.stat(session.handle.projectId, normalizedPath)
            ?: throw FileAccessException.NotFound(normalizedPath)

        // Applied locally before enqueueing, matching the write and create paths.
        projectCache.delete(session.handle.projectId, normalizedPath)
        commandQueue.enqueue(
            projectId = session.handle.projectId,
            type = CommandQueue.TYPE_DELETE,
            relativePath = normalizedPath,
            baseEtag = currentStat.etag,
        )
    }

    override suspend fun exists(handle: ProjectHandle, path: String): Boolean {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)
        // Like stat below, this reflects the cache only.
        return projectCache.exists(session.handle.projectId, normalizedPath)
    }

    override suspend fun stat(handle: ProjectHandle, path: String): FileStat? {
        val session = requireSession(handle)
        val normalizedPath = normalizeRelativePath(path)
        return projectCache.stat(session.handle.projectId, normalizedPath)
    }

    override fun syncStatus(handle: ProjectHandle): Flow<SyncStatus> {
        // The session is looked up when the flow is built, so a stale handle throws here rather
        // than on collection.
        val session = requireSession(handle)
        // Re-emits whenever the queue's active commands or the runtime state change. Connectivity
        // is read inside toSyncStatus, so a connectivity change alone does not trigger an
        // emission.
        return combine(
            commandQueue.observeActiveCommands(handle.projectId),
            session.runtimeSyncState,
        ) { commands, runtimeSyncState ->
            toSyncStatus(commands, runtimeSyncState)
        }
    }

    override suspend fun syncNow(handle: ProjectHandle) {
        val session = requireSession(handle)
        // Serializes syncNow per session; a second caller waits instead of processing the queue
        // concurrently.
        session.syncMutex.withLock {
            // Snapshot taken before marking the sync as running, so the failure paths can restore
            // from it.
            val currentRuntime = session.runtimeSyncState.value
            session.runtimeSyncState.value = currentRuntime.copy(isSyncing = true, lastError = null)

            try {
                val result = syncEngine.processQueue(
                    projectId = handle.projectId,
                    config = session.config,
                    remoteProjectPath = session.remoteProjectPath,
                )

                // A result without a timestamp keeps the previous one: previous T1 plus result
                // null leaves T1.
                session.runtimeSyncState.value = session.runtimeSyncState.value.copy(
                    isSyncing = false,
                    lastSuccessfulSync = result.lastSuccessfulSync ?: currentRuntime.lastSuccessfulSync,
                    lastError = result.lastError,
                )
            } catch (cancellation: CancellationException) {
                // Cancellation restores the exact pre-sync state, including the old error, and
                // rethrows so cancellation keeps propagating. This catch must precede the
                // Throwable one because CancellationException is a Throwable.
                session.runtimeSyncState.value = currentRuntime
                throw cancellation
            } catch (throwable: Throwable) {
                // Other failures are not rethrown; they surface only as lastError, with a fallback
                // message when the throwable has none.
                session.runtimeSyncState.value = currentRuntime.copy(
                    isSyncing = false,
                    lastError = throwable.message ?: "Sync failed",
                )
            }
        }
    }

    private suspend fun resolveWritableBaseEtag(
        session: ProjectSession,
        normalizedPath: String,
        absolutePath: String,
    ): String? {
        // Decides the etag a queued write is based on, rejecting directories.
        val localStat = projectCache.stat(session.handle.projectId, normalizedPath)
        if (localStat == null) {
            return hydrateMissingFileFromRemote(
                session = session,
                normalizedPath = normalizedPath,
                absolutePath = absolutePath,
            )
        }

        if (localStat.isDirectory) {
            throw FileAccessException.InvalidOperation(normalizedPath, "path is a directory, not a file")
        }

        return localStat.etag
    }

    private suspend fun hydrateMissingFileFromRemote(
        session: ProjectSession,
        normalizedPath: String,
        absolutePath: String,
    ): String? {
        // Offline, a file missing from the cache is reported as NotFound here, not
        // NotCachedOffline.
        if (!connectivityChecker.isOnline()) {
            throw FileAccessException.NotFound(normalizedPath)
        }

        return fetchAndCache(
            session = session,
            normalizedPath = normalizedPath,
            absolutePath = absolutePath,
        ).etag
    }

    private fun toSyncStatus(
        activeCommands: List<SyncCommandEntity>,
        runtimeSyncState: RuntimeSyncState,
    ): SyncStatus {
        // Commands currently syncing still count as pending.
        val pendingCount = activeCommands.count { it.status == CommandQueue.STATUS_PENDING || it.status == CommandQueue.STATUS_SYNCING }
        // Distinct paths, so two conflicting commands on one path are reported once.
        val conflicts = activeCommands
            .filter { it.status == CommandQueue.STATUS_CONFLICT }
            .map { it.relativePath }
            .distinct()

        // Order sets precedence. Offline beats everything, and an error beats conflicts: a
        // conflict plus a lastError gives ERROR.
        val state = when {
            !connectivityChecker.isOnline() -> SyncState.OFFLINE
            runtimeSyncState.isSyncing -> SyncState.SYNCING
            activeCommands.any { it.status == CommandQueue.STATUS_SYNCING } -> SyncState.SYNCING
            runtimeSyncState.lastError != null -> SyncState.ERROR
            conflicts.any() -> SyncState.CONFLICT
            else -> SyncState.IDLE
        }

        return SyncStatus(
            state = state,
            pendingCommandCount = pendingCount,
            lastSuccessfulSync = runtimeSyncState.lastSuccessfulSync,
            lastError = runtimeSyncState.lastError,
            conflictedPaths = conflicts,
        )
    }

    private fun ensureBinderSkeletonCached(projectId: String) {
        // The root listing is read only if the root exists, so a never-cached project yields an
        // empty list and NotCachedOffline.
        val rootEntries = if (projectCache.exists(projectId, "")) projectCache.listDirectory(projectId, "") else emptyList()
        // Only root-level entries are checked.
        val hasScrivx = rootEntries.any { it.endsWith(".scrivx", ignoreCase = true) }
        if (!hasScrivx) {
            throw FileAccessException.NotCachedOffline(".scrivx")
        }
    }

    private suspend fun downloadAndCache(session: ProjectSession, relativePath: String) {
        val normalizedPath = normalizeRelativePath(relativePath)
        val absolutePath = resolveAbsolutePath(session, normalizedPath)
        fetchAndCache(session, normalizedPath, absolutePath)
    }

    private suspend fun downloadAndCacheIfPresent(session: ProjectSession, relativePath: String) {
        try {
            // Only NotFound is ignored; any other failure propagates and aborts openProject.
            downloadAndCache(session, relativePath)
        } catch (_: FileAccessException.NotFound) {
            // Optional file.
        }
    }

    private suspend fun fetchAndCache(
        session: ProjectSession,
        normalizedPath: String,
        absolutePath: String,
    ): CachedRemoteFile {
        // This stat rejects directories before downloading. A null stat does not stop the
        // download.
        val stat = remoteProvider.stat(session.config, absolutePath)
        if (stat?.isDirectory == true) {
            throw FileAccessException.InvalidOperation(normalizedPath, "path is a directory, not a file")
        }

        val content = try {
            remoteProvider.download(session.config, absolutePath)
        } catch (_: FileAccessException.NotFound) {
            // Rethrown with the project-relative path instead of the absolute one.
            throw FileAccessException.NotFound(normalizedPath)
        }

        // A second stat after download gives an etag as close as possible to the downloaded
        // content. If it returns null, the first stat's etag is used: first "a", second null gives
        // "a".
        val refreshedStat = remoteProvider.stat(session.config, absolutePath)
        if (refreshedStat?.isDirectory == true) {
            throw FileAccessException.InvalidOperation(normalizedPath, "path is a directory, not a file")
        }
        val etag = refreshedStat?.etag ?: stat?.etag

        projectCache.write(
            projectId = session.handle.projectId,
            relativePath = normalizedPath,
            bytes = content,
            etag = etag,
        )

        return CachedRemoteFile(bytes = content, etag = etag)
    }

    private fun resolveAbsolutePath(session: ProjectSession, relativePath: String): String {
        // Blank means the project root itself; otherwise, with root "/P", "Files/x" becomes
        // "/P/Files/x".
        return if (relativePath.isBlank()) {
            session.remoteProjectPath
        } else {
            "${session.remoteProjectPath}/$relativePath"
        }
    }

    private fun requireParentDirectory(projectId: String, relativePath: String) {
        // "a/b/c.txt" gives "a/b"; "c.txt" gives "", the project root, shown as "/" in the error.
        val parentPath = relativePath.substringBeforeLast("/", missingDelimiterValue = "")
        val parentStat = projectCache.stat(projectId, parentPath)

        if (parentStat == null) {
            throw FileAccessException.NotFound(parentPath.ifEmpty { "/" })
        }

        if (!parentStat.isDirectory) {
            throw FileAccessException.InvalidOperation(parentPath, "path is a file, not a directory")
        }
    }

    private fun requireSession(handle: ProjectHandle): ProjectSession {
        synchronized(lock) {
            // Returns inside synchronized, so the lookup and the throw both happen under the lock.
            return sessionsById[handle.projectId]
                ?: throw FileAccessException.InvalidOperation(handle.projectId, "project handle is stale or closed")
        }
    }

    private fun normalizeRelativePath(path: String): String {
        // Trims whitespace, then slashes at both ends, then collapses slash runs: " /a//b/ "
        // becomes "a/b".
        return path.trim()
            .trim('/')
            .replace(Regex("/{2,}"), "/")
    }

    private fun normalizeAbsolutePath(path: String): String {
        val normalized = normalizeRelativePath(path)
        // "" becomes "/", and "a/b" becomes "/a/b".
        return if (normalized.isBlank()) "/" else "/$normalized"
    }

    private fun stableProjectId(config: RemoteAccountConfig, remoteProjectPath: String): String {
        // The source is the URL without a trailing slash, then the path, "|", and the trimmed
        // username. Kotlin's toByteArray uses UTF-8 here.
        val fingerprintSource = "${config.serverUrl.trimEnd('/')}$remoteProjectPath|${config.username.trim()}"
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(fingerprintSource.toByteArray())
        // Two hex characters per byte. take(16) keeps the first 8 digest bytes, so ids look like
        // "project-" plus 16 hex characters.
        val hex = digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "project-${hex.take(16)}"
    }

    /**
     * Pairs the downloaded bytes with the etag that was stored in the cache for them.
     */
    private data class CachedRemoteFile(
        val bytes: ByteArray,
        val etag: String?,
    )

    /**
     * Each session owns its own sync mutex and state flow; nothing is shared between sessions.
     */
    private data class ProjectSession(
        val handle: ProjectHandle,
        val config: RemoteAccountConfig,
        val remoteProjectPath: String,
        val runtimeSyncState: MutableStateFlow<RuntimeSyncState>,
        val syncMutex: Mutex = Mutex(),
    )

    /**
     * Held in memory only, so it resets whenever a project is reopened.
     */
    private data class RuntimeSyncState(
        val isSyncing: Boolean = false,
        val lastSuccessfulSync: Instant? = null,
        val lastError: String? = null,
    )
}
