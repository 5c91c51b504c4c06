package com.lanrelor.fileaccess.nextcloud.webdav

import java.time.Instant

/**
 * One WebDAV multistatus resource: its href, optional etag, size and modification time, and a
 * directory flag.
 */
data class DavMultistatusEntry(
    val href: String,
    val etag: String?,
    val contentLength: Long?,
    val lastModified: Instant?,
    val isDirectory: Boolean
)
