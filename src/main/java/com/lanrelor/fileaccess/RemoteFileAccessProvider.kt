package com.lanrelor.fileaccess

interface RemoteFileAccessProvider {
  @Throws(FileAccessException::class)
  suspend fun testConnection(config: RemoteAccountConfig)
  suspend fun listEntries(config: RemoteAccountConfig, path: String): List<RemoteEntry>
  suspend fun download(config: RemoteAccountConfig, absolutePath: String): ByteArray
  /**
   * ifMatch may be null; ifNoneMatch may be omitted. Returns the server's ETag, or null when it sends none.
   */
  suspend fun upload(
    config: RemoteAccountConfig,
    absolutePath: String,
    bytes: ByteArray,
    ifMatch: String?,
    ifNoneMatch: String? = null
  ): String?

  suspend fun stat(config: RemoteAccountConfig, absolutePath: String): FileStat?
  @Throws(FileAccessException::class)
  suspend fun delete(config: RemoteAccountConfig, absolutePath: String, ifMatch: String?)
  @Throws(FileAccessException::class)
  suspend fun mkdir(config: RemoteAccountConfig, absolutePath: String)
}
