package com.lanrelor.fileaccess.nextcloud

import com.lanrelor.fileaccess.FileStat
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.fileaccess.nextcloud.webdav.DavMultistatusEntry
import com.lanrelor.fileaccess.nextcloud.webdav.DavRequestBuilder
import java.time.Instant

/**
 * Falls back to the requested path when the href cannot be resolved. Directories always report
 * size 0, and a missing timestamp becomes the epoch.
 */
private fun DavMultistatusEntry.toFileStat(
    config: RemoteAccountConfig,
    requestedPath: String,
    requestBuilder: DavRequestBuilder
): FileStat {
    val resolvedPath = requestBuilder.hrefToAbsolutePath(config, href) ?: requestedPath
    return FileStat(
        path = resolvedPath,
        isDirectory = isDirectory,
        size = if (isDirectory) 0L else contentLength ?: 0L,
        modifiedAt = lastModified ?: Instant.EPOCH,
        etag = etag
    )
}
