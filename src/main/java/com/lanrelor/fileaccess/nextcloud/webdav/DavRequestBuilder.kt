/*
 * Builds OkHttp requests against one account's files area on a Nextcloud WebDAV server, and maps
 * server hrefs back to account-relative paths. Every request URL comes from buildDavUrl, and every
 * request carries Basic credentials built from the account's username and app password.
 * hrefToAbsolutePath calls buildDavUrl with "/" to find the DAV root, so both directions agree on
 * where that root lies. The only state is the immutable constants in the companion object, so one
 * instance can serve many accounts.
 */
package com.lanrelor.fileaccess.nextcloud.webdav

import com.lanrelor.fileaccess.RemoteAccountConfig

import java.net.URLDecoder

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class DavRequestBuilder {

    fun buildDavUrl(config: RemoteAccountConfig, absolutePath: String): HttpUrl {
        val base = config.serverUrl.trim().toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid server URL: ${config.serverUrl}")
        val normalizedPath = normalizeAbsolutePath(absolutePath)

        val builder = HttpUrl.Builder()
            .scheme(base.scheme)
            .host(base.host)

        // A non-default port such as 8443 is carried over. A default port is left to the builder's
        // scheme default.
        if (!isDefaultPort(base.scheme, base.port)) {
            builder.port(base.port)
        }

        // Blank segments, such as the one a trailing slash in the server URL produces, are dropped
        // so the URL gets no empty path segment.
        base.pathSegments
            .filter { it.isNotEmpty() }
            .forEach { builder.addPathSegment(it) }

        builder.addPathSegments("remote.php/dav/files")
        builder.addPathSegment(config.username)

        normalizedPath
            .removePrefix("/")
            .split('/')
            .filter { it.isNotBlank() }
            .forEach { builder.addPathSegment(it) }

        return builder.build()
    }

    // Maps a WebDAV href back to a decoded path relative to the user's DAV root, or null if it lies outside it.
    fun hrefToAbsolutePath(config: RemoteAccountConfig, href: String): String? {
        val trimmed = href.trim()
        if (trimmed.isEmpty()) return null

        // An absolute URL contributes only its encoded path. A relative href without a leading
        // slash gets one. An unparsable URL yields null.
        val hrefPath = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> {
                trimmed.toHttpUrlOrNull()?.encodedPath
            }

            trimmed.startsWith("/") -> trimmed
            else -> "/$trimmed"
        } ?: return null

        // The prefix is in encoded form, matching the encoded href path, e.g.
        // "/cloud/remote.php/dav/files/alice".
        val davPrefix = buildDavUrl(config, "/").encodedPath.trimEnd('/')
        val prefixedPath = hrefPath.trimEnd('/')
        if (!prefixedPath.startsWith(davPrefix)) return null

        val suffix = prefixedPath.removePrefix(davPrefix).trim('/')
        if (suffix.isEmpty()) return "/"

        // Segments are decoded one by one. Plus signs are first escaped to "%2B" because
        // URLDecoder reads "+" as a space, so "a%20b+c" decodes to "a b+c".
        val decodedSuffix = suffix.split('/').joinToString("/") { segment ->
            URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8.name())
        }
        return "/$decodedSuffix"
    }

    fun buildPropfindRequest(
        config: RemoteAccountConfig,
        absolutePath: String,
        depth: Int,
    ): Request {
        // The body asks only for the ETag, content length, last-modified date and resource type.
        // Depth is sent as given, typically 0 for the item itself or 1 for a folder with its
        // children.
        val body = PROPFIND_BODY.toRequestBody(XML_MEDIA_TYPE)
        return Request.Builder()
            .url(buildDavUrl(config, absolutePath))
            .header("Authorization", basicAuth(config))
            .header("Depth", depth.toString())
            .method("PROPFIND", body)
            .build()
    }

    fun buildGetRequest(config: RemoteAccountConfig, absolutePath: String): Request {
        return Request.Builder()
            .url(buildDavUrl(config, absolutePath))
            .header("Authorization", basicAuth(config))
            .get()
            .build()
    }

    fun buildPutRequest(
        config: RemoteAccountConfig,
        absolutePath: String,
        bytes: ByteArray,
        ifMatch: String?,
        ifNoneMatch: String?,
    ): Request {
        // Passing both conditions throws IllegalArgumentException. Blank values pass this check
        // but are then left out below.
        require(ifMatch == null || ifNoneMatch == null) {
            "Cannot send both If-Match and If-None-Match headers."
        }

        val builder = Request.Builder()
            .url(buildDavUrl(config, absolutePath))
            .header("Authorization", basicAuth(config))
            .put(bytes.toRequestBody(BINARY_MEDIA_TYPE))

        // If-Match makes the write depend on the stored ETag still matching. If-None-Match, for
        // example "*", makes it depend on the resource not existing yet.
        if (!ifMatch.isNullOrBlank()) {
            builder.header("If-Match", ifMatch)
        }
        if (!ifNoneMatch.isNullOrBlank()) {
            builder.header("If-None-Match", ifNoneMatch)
        }
        return builder.build()
    }

    fun buildMkcolRequest(config: RemoteAccountConfig, absolutePath: String): Request {
        return Request.Builder()
            .url(buildDavUrl(config, absolutePath))
            .header("Authorization", basicAuth(config))
            .method("MKCOL", EMPTY_BODY)
            .build()
    }

    fun buildDeleteRequest(
        config: RemoteAccountConfig,
        absolutePath: String,
        ifMatch: String?,
    ): Request {
        val builder = Request.Builder()
            .url(buildDavUrl(config, absolutePath))
            .header("Authorization", basicAuth(config))
            .delete()

        if (!ifMatch.isNullOrBlank()) {
            builder.header("If-Match", ifMatch)
        }
        return builder.build()
    }

    /**
     * Trims whitespace and outer slashes, then collapses repeated slashes. For example, "
     * //a///b/ " becomes "/a/b", and a blank string or "/" becomes "/". It does not resolve "." or
     * "..".
     */
    fun normalizeAbsolutePath(path: String): String {
        val trimmed = path.trim().trim('/')
        val normalized = trimmed.replace(Regex("/+"), "/")
        return if (normalized.isEmpty()) "/" else "/$normalized"
    }

    private fun basicAuth(config: RemoteAccountConfig): String {
        // The result is the header value "Basic " followed by Base64 of "username:appPassword",
        // encoded as UTF-8.
        return Credentials.basic(config.username, config.appPassword, Charsets.UTF_8)
    }

    private fun isDefaultPort(scheme: String, port: Int): Boolean {
        return (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
    }

    companion object {
        /**
         * EMPTY_BODY carries no content type. It gives MKCOL a zero-length body.
         */
        private val EMPTY_BODY: RequestBody = ByteArray(0).toRequestBody()
        private val BINARY_MEDIA_TYPE: MediaType = "application/octet-stream".toMediaType()
        private val XML_MEDIA_TYPE: MediaType = "application/xml; charset=utf-8".toMediaType()
        private val PROPFIND_BODY = """
            <?xml version="1.0" encoding="utf-8" ?>
            <d:propfind xmlns:d="DAV:">
              <d:prop>
                <d:getetag />
                <d:getcontentlength />
                <d:getlastmodified />
                <d:resourcetype />
              </d:prop>
            </d:propfind>
        """.trimIndent()
    }
}
