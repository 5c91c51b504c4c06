/*
 * Gives file access to a Nextcloud server over WebDAV. Each operation gets an OkHttpClient for the
 * account config and wraps it in a new WebDavClient. It then makes a single WebDAV call and turns
 * any failure into a FileAccessException through mapError, except cancellation, which passes
 * through. Listing and stat parse PROPFIND multistatus XML and map each href back to an absolute
 * path with the shared request builder. The fromTrustStore factory supplies certificate-pinned
 * clients, cached per server and fingerprint in a map kept for the life of the provider.
 */
package com.lanrelor.fileaccess.nextcloud

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.FileStat
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.fileaccess.RemoteEntry
import com.lanrelor.fileaccess.RemoteFileAccessProvider
import com.lanrelor.fileaccess.nextcloud.tls.CertificateTrustManager
import com.lanrelor.fileaccess.nextcloud.tls.ServerTrustStore
import com.lanrelor.fileaccess.nextcloud.webdav.DavMultistatusEntry
import com.lanrelor.fileaccess.nextcloud.webdav.DavRequestBuilder
import com.lanrelor.fileaccess.nextcloud.webdav.WebDavClient
import com.lanrelor.fileaccess.nextcloud.webdav.WebDavHttpException
import com.lanrelor.fileaccess.nextcloud.webdav.WebDavXmlParser
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient

/**
 * The factory lets each account config get its own OkHttpClient. The same requestBuilder
 * normalizes paths here and is handed to every WebDavClient.
 */
class NextcloudRemoteProvider private constructor(
    private val clientFactory: (RemoteAccountConfig) -> OkHttpClient,
    private val requestBuilder: DavRequestBuilder = DavRequestBuilder(),
    private val xmlParser: WebDavXmlParser = WebDavXmlParser()
) : RemoteFileAccessProvider {

    /**
     * Every config gets the one given OkHttpClient, so no per-server pinning applies.
     */
    constructor(
        okHttpClient: OkHttpClient,
        requestBuilder: DavRequestBuilder = DavRequestBuilder(),
        xmlParser: WebDavXmlParser = WebDavXmlParser()
    ) : this(
        clientFactory = { okHttpClient },
        requestBuilder = requestBuilder,
        xmlParser = xmlParser
    )

    override suspend fun testConnection(config: RemoteAccountConfig) {
        val path = "/"
        try {
            // A depth-0 PROPFIND on the root only checks that the request succeeds. The response
            // body is discarded.
            client(config).propfind(config = config, absolutePath = path, depth = 0)
        } catch (error: Throwable) {
            throw mapError(error, path)
        }
    }

    override suspend fun listEntries(config: RemoteAccountConfig, path: String): List<RemoteEntry> {
        val normalized = requestBuilder.normalizeAbsolutePath(path)
        return try {
            // Depth 1 returns the folder itself plus its direct children.
            val xml = client(config).propfind(config = config, absolutePath = normalized, depth = 1)
            xmlParser.parseMultistatus(xml)
                .mapNotNull { davEntry ->
                    val itemPath = requestBuilder.hrefToAbsolutePath(config, davEntry.href) ?: return@mapNotNull null
                    // The depth-1 response includes the requested folder, which is skipped. For
                    // example, listing "/Docs" returns both "/Docs" and "/Docs/a.txt", and only
                    // "a.txt" is kept.
                    if (itemPath == normalized) return@mapNotNull null
                    val name = itemPath.substringAfterLast('/')
                    // A resolved path ending in '/' yields an empty name and is skipped.
                    if (name.isBlank()) return@mapNotNull null
                    // Only directories can be flagged. The suffix match ignores case, so
                    // "Novel.SCRIV" counts.
                    RemoteEntry(
                        name = name,
                        path = itemPath,
                        isDirectory = davEntry.isDirectory,
                        isScrivProject = davEntry.isDirectory && name.endsWith(".scriv", ignoreCase = true)
                    )
                }
                .sortedBy { it.name.lowercase(Locale.ROOT) }
        } catch (error: Throwable) {
            throw mapError(error, normalized)
        }
    }

    override suspend fun download(config: RemoteAccountConfig, absolutePath: String): ByteArray {
        val normalized = requestBuilder.normalizeAbsolutePath(absolutePath)
        return try {
            client(config).get(config = config, absolutePath = normalized)
        } catch (error: Throwable) {
            throw mapError(error, normalized)
        }
    }

    override suspend fun upload(
        config: RemoteAccountConfig,
        absolutePath: String,
        bytes: ByteArray,
        ifMatch: String?,
        ifNoneMatch: String?
    ): String? {
        val normalized = requestBuilder.normalizeAbsolutePath(absolutePath)
        return try {
            // The conditional headers are passed through unchanged. A server 412 on a failed
            // precondition surfaces as ConflictDetected through mapError.
            client(config).put(
                config = config,
                absolutePath = normalized,
                bytes = bytes,
                ifMatch = ifMatch,
                ifNoneMatch = ifNoneMatch
            )
        } catch (error: Throwable) {
            throw mapError(error, normalized)
        }
    }

    override suspend fun mkdir(config: RemoteAccountConfig, absolutePath: String) {
        val normalized = requestBuilder.normalizeAbsolutePath(absolutePath)
        try {
            // A 409 from MKCOL maps to ConflictDetected.
            client(config).mkcol(config = config, absolutePath = normalized)
        } catch (error: Throwable) {
            throw mapError(error, normalized)
        }
    }

    override suspend fun delete(config: RemoteAccountConfig, absolutePath: String, ifMatch: String?) {
        val normalized = requestBuilder.normalizeAbsolutePath(absolutePath)
        try {
            client(config).delete(config = config, absolutePath = normalized, ifMatch = ifMatch)
        } catch (error: Throwable) {
            throw mapError(error, normalized)
        }
    }

    override suspend fun stat(config: RemoteAccountConfig, absolutePath: String): FileStat? {
        val normalized = requestBuilder.normalizeAbsolutePath(absolutePath)
        return try {
            val xml = client(config).propfind(config = config, absolutePath = normalized, depth = 0)
            val entries = xmlParser.parseMultistatus(xml)
            // Prefer the entry for the requested path, otherwise fall back to the first one returned.
            val entry = entries.firstOrNull {
                requestBuilder.hrefToAbsolutePath(config, it.href) == normalized
            } ?: entries.firstOrNull()
            // An empty multistatus gives null instead of an exception.
            entry?.toFileStat(config, normalized, requestBuilder)
        } catch (error: Throwable) {
            // A 404 means the path does not exist, so stat returns null. Every other failure is
            // mapped and thrown.
            if (error is WebDavHttpException && error.statusCode == 404) {
                null
            } else {
                throw mapError(error, normalized)
            }
        }
    }

    /**
     * A fresh WebDavClient is built on every call. Only the OkHttpClient from the factory may be
     * reused.
     */
    private fun client(config: RemoteAccountConfig): WebDavClient {
        return WebDavClient(
            okHttpClient = clientFactory(config),
            requestBuilder = requestBuilder
        )
    }

    private fun mapError(error: Throwable, path: String): FileAccessException {
        return when {
            // A cancelled call is rethrown as it is, so the caller's coroutine ends cancelled.
            error is CancellationException -> throw error
            // Errors already in the provider's own type are returned unchanged.
            error is FileAccessException -> error
            // Status codes are mapped to specific errors. Unlisted codes become Unavailable with
            // text such as "HTTP 500". Non-HTTP errors carry their own message.
            error is WebDavHttpException -> when (error.statusCode) {
                401, 403 -> FileAccessException.Unauthorized
                404 -> FileAccessException.NotFound(path)
                409, 412 -> FileAccessException.ConflictDetected(path)
                423 -> FileAccessException.ProjectLocked
                else -> FileAccessException.Unavailable("HTTP ${error.statusCode}")
            }
            else -> FileAccessException.Unavailable(error.message)
        }
    }

    companion object {
        /**
         * A pin set on the config takes precedence over the trust store's pin for the server URL.
         * With no pin, or a blank one, the base client is used as is.
         */
        fun fromTrustStore(
            serverTrustStore: ServerTrustStore,
            baseClient: OkHttpClient = OkHttpClient()
        ): NextcloudRemoteProvider {
            // The cache belongs to the one provider instance returned here.
            val clientCache = ConcurrentHashMap<String, OkHttpClient>()
            return NextcloudRemoteProvider(
                clientFactory = { config ->
                    val pinned = config.pinnedCertSha256 ?: serverTrustStore.getPinnedSha256(config.serverUrl)
                    if (pinned.isNullOrBlank()) {
                        baseClient
                    } else {
                        // One pinned client per server and certificate fingerprint.
                        val cacheKey = "${config.serverUrl.trim()}|${pinned.trim()}"
                        // The lookup and the build are not atomic, so two callers may each build a
                        // client. In that race, putIfAbsent keeps the first stored client and the
                        // other is discarded.
                        clientCache[cacheKey] ?: run {
                            val bundle = CertificateTrustManager.createTrustBundle(pinned)
                            // newBuilder copies the base client's settings and replaces only the
                            // TLS socket factory and trust manager.
                            val pinnedClient = baseClient.newBuilder()
                                .sslSocketFactory(bundle.sslSocketFactory, bundle.trustManager)
                                .build()
                            clientCache.putIfAbsent(cacheKey, pinnedClient) ?: pinnedClient
                        }
                    }
                }
            )
        }
    }
}

private fun DavMultistatusEntry.toFileStat(
    config: RemoteAccountConfig,
    requestedPath: String,
    requestBuilder: DavRequestBuilder
): FileStat {
    // If the href cannot be mapped, the path that was asked for is used.
    val resolvedPath = requestBuilder.hrefToAbsolutePath(config, href) ?: requestedPath
    // Directories always report size 0. A file with no content length also reports 0, and a
    // missing modification time becomes Instant.EPOCH.
    return FileStat(
        path = resolvedPath,
        isDirectory = isDirectory,
        sizeBytes = if (isDirectory) 0L else contentLength ?: 0L,
        lastModified = lastModified ?: Instant.EPOCH,
        etag = etag
    )
}
