package com.lanrelor.fileaccess.nextcloud.tls

/**
 * Single-method lookup giving an optional SHA-256 pin string for a server URL.
 */
fun interface ServerTrustStore {
    fun getPinnedSha256(serverUrl: String): String?
}
