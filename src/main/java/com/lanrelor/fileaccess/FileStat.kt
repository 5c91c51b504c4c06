/*
 * Serializable snapshot of one path's metadata, where etag may be null.
 */
package com.lanrelor.fileaccess

import java.io.Serializable
import java.time.Instant

data class FileStat(
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModified: Instant,
    val etag: String?,
) : Serializable
