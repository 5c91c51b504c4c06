/*
 * Declares a suspend-based contract for a remote file store. openProject turns a
 * RemoteAccountConfig and a remote path into a ProjectHandle, which every file, cache and sync
 * call then takes, while testConnection and listRemoteEntries work from the config alone.
 * syncStatus is the only non-suspending member and returns a Flow of SyncStatus.
 */
package com.lanrelor.fileaccess

import kotlinx.coroutines.flow.Flow

interface FileAccessService {
    suspend fun testConnection(config: RemoteAccountConfig)

    suspend fun openProject(config: RemoteAccountConfig, remoteProjectPath: String): ProjectHandle

    suspend fun closeProject(handle: ProjectHandle)

    suspend fun stat(handle: ProjectHandle, path: String): FileStat?

    suspend fun readFile(handle: ProjectHandle, path: String): ByteArray

    suspend fun writeFile(handle: ProjectHandle, path: String, bytes: ByteArray)

    suspend fun createFile(handle: ProjectHandle, path: String, bytes: ByteArray)

    suspend fun createDirectory(handle: ProjectHandle, path: String)

    suspend fun delete(handle: ProjectHandle, path: String)

    suspend fun exists(handle: ProjectHandle, path: String): Boolean

    suspend fun listDirectory(handle: ProjectHandle, path: String): List<String>

    fun syncStatus(handle: ProjectHandle): Flow<SyncStatus>

    suspend fun syncNow(handle: ProjectHandle)

    suspend fun ensureCached(handle: ProjectHandle, path: String)

    suspend fun listRemoteEntries(
        config: RemoteAccountConfig,
        remotePath: String = "/",
    ): List<RemoteEntry>
}
