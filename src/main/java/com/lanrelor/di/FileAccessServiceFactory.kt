package com.lanrelor.di

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.Room
import com.lanrelor.account.NextcloudAccountRepository
import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.FileAccessService
import com.lanrelor.fileaccess.ProjectHandle
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.fileaccess.nextcloud.NextcloudRemoteProvider
import com.lanrelor.fileaccess.offline.ConnectivityChecker
import com.lanrelor.fileaccess.offline.OfflineFileAccessService
import com.lanrelor.fileaccess.offline.cache.ProjectCache
import com.lanrelor.fileaccess.offline.sync.CommandQueue
import com.lanrelor.fileaccess.offline.sync.SyncCommandRoomDatabase
import com.lanrelor.trust.ServerTrustRepository
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

/**
 * Handles the lifespan of the file access objects.
 *
 * It encapsulates the Remote Nextcloud Provider and the Local Cache behind the
 * FileAccessService and keeps track of the open project handles.
 */
object FileAccessServiceFactory {

    private const val SYNC_DATABASE_NAME = "file_access_sync.db"
    private const val FILE_ACCESS_CACHE_DIR = "file-access-cache"

    @Volatile
    private var appContext: Context? = null
    private val openProjectHandles = ConcurrentHashMap<String, ProjectHandle>()

    /**
     * Must be called from Application.onCreate() before the factory is used.
     */
    fun initialize(context: Context) {
        // Fast path without the lock. appContext is @Volatile, so a value written under the lock
        // is seen here. The first context always wins.
        if (appContext != null) return

        synchronized(this) {
            if (appContext == null) {
                // Keeps the application context rather than the caller's, so this singleton never
                // holds a shorter-lived context.
                appContext = context.applicationContext
            }
        }
    }

    /**
     * Secure storage for Nextcloud account.
     */
    private val accountRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NextcloudAccountRepository(requireContext())
    }

    /**
     * Trust decisions for Nextcloud servers.
     */
    private val serverTrustRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServerTrustRepository(requireContext())
    }

    /**
     * Local Room DB for offline command queue (sync commands)
     */
    private val syncDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // With destructive fallback, a schema version change that has no migration drops every
        // queued sync command.
        Room.databaseBuilder(
            requireContext(),
            SyncCommandRoomDatabase::class.java,
            SYNC_DATABASE_NAME,
        )
            .fallbackToDestructiveMigration()
            .build()
    }

    /**
     * CommandQueue backed by the sync database.
     */
    private val commandQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CommandQueue(
            dao = syncDatabase.syncCommandDao(),
        )
    }

    /**
     * Local cache of project files.
     */
    private val projectCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ProjectCache(File(requireContext().filesDir, FILE_ACCESS_CACHE_DIR))
    }

    /**
     * Reports whether the active network has validated internet access.
     */
    private val connectivityChecker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConnectivityChecker {
            val connectivityManager = requireContext()
                .getSystemService(ConnectivityManager::class.java)
            val activeNetwork = connectivityManager?.activeNetwork
            val capabilities = if (connectivityManager != null && activeNetwork != null) {
                connectivityManager.getNetworkCapabilities(activeNetwork)
            } else {
                null
            }

            // Requires both INTERNET and VALIDATED, so a connected network whose internet access
            // is not validated counts as offline. A missing manager, active network or
            // capabilities also counts as offline.
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * Offline-capable file access service backed by the Nextcloud provider.
     */
    private val fileAccessService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Created on first use, along with the cache, queue, checker and trust repository. Each of
        // them throws if initialize has not run.
        OfflineFileAccessService(
            remoteProvider = NextcloudRemoteProvider.fromTrustStore(serverTrustRepository),
            projectCache = projectCache,
            commandQueue = commandQueue,
            connectivityChecker = connectivityChecker,
        )
    }

    fun accountRepository(): NextcloudAccountRepository = accountRepository

    fun serverTrustRepository(): ServerTrustRepository = serverTrustRepository

    fun fileAccessService(): FileAccessService = fileAccessService

    /**
     * Opens a remote Nextcloud project and tracks its handle.
     */
    suspend fun openProject(
        config: RemoteAccountConfig,
        remoteProjectPath: String,
    ): ProjectHandle {
        val handle = fileAccessService.openProject(
            config = config,
            remoteProjectPath = remoteProjectPath,
        )
        // Keyed by projectId, so reopening the same project replaces the earlier handle in the
        // map.
        openProjectHandles[handle.projectId] = handle
        return handle
    }

    /**
     * Stops tracking the handle and closes the project.
     */
    suspend fun closeProject(handle: ProjectHandle) {
        // Untracked before closing, so syncOpenProject no longer finds the handle even if
        // closeProject throws.
        openProjectHandles.remove(handle.projectId)
        fileAccessService.closeProject(handle)
    }

    /**
     * Syncs a tracked open project.
     *
     * Returns false when no project with the given id is open, and throws when the sync fails.
     */
    suspend fun syncOpenProject(projectId: String): Boolean {
        // Only projects opened through this factory can be synced by id.
        val handle = openProjectHandles[projectId] ?: return false
        fileAccessService.syncNow(handle)
        // syncNow keeps a failure in the sync status instead of throwing it; callers such as
        // SyncWorker retry only on a thrown failure.
        fileAccessService.syncStatus(handle).first().lastError?.let { throw FileAccessException.Unavailable(it) }
        return true
    }

    /**
     * Returns the application context, failing when the factory is not initialized.
     */
    private fun requireContext(): Context {
        return appContext ?: error(
            "FileAccessServiceFactory is not initialized. Call " +
                "FileAccessServiceFactory.initialize(applicationContext) first.",
        )
    }
}
