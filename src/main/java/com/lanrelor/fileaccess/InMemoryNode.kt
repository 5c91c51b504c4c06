/*
 * One entry in a session tree: files carry bytes and an etag, directories neither; only contents,
 * timestamp and etag change after creation.
 */
package com.lanrelor.fileaccess

import java.time.Instant

internal class InMemoryNode(
    val isDirectory: Boolean,
    var bytes: ByteArray?,
    var lastModified: Instant,
    var etag: String?,
) {
    companion object {
        fun directory(now: Instant): InMemoryNode = InMemoryNode(true, null, now, null)

        fun file(bytes: ByteArray, now: Instant, etag: String): InMemoryNode {
            return InMemoryNode(false, bytes, now, etag)
        }
    }
}
