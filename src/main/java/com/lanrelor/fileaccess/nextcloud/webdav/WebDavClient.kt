/*
 * Runs WebDAV PROPFIND, GET, PUT, MKCOL and DELETE calls through OkHttp as suspend functions. Each
 * one builds its request with DavRequestBuilder, executes it and reads the whole body on
 * Dispatchers.IO, then closes the response. Each method checks the status against its own accepted
 * set and otherwise throws WebDavHttpException with the code and body text. IOExceptions from the
 * call or the body read come out as WebDavNetworkException. The body is read before the status
 * check so that error bodies can travel in the exception.
 */
package com.lanrelor.fileaccess.nextcloud.webdav

import com.lanrelor.fileaccess.RemoteAccountConfig

import java.io.IOException
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Provides suspend-based WebDAV operations through OkHttp.
 */
class WebDavClient(
    private val okHttpClient: OkHttpClient,
    private val requestBuilder: DavRequestBuilder = DavRequestBuilder(),
) {
    /**
     * Executes a PROPFIND request and returns the raw multistatus XML payload.
     */
    suspend fun propfind(
        config: RemoteAccountConfig,
        absolutePath: String,
        depth: Int,
    ): String {
        val request = requestBuilder.buildPropfindRequest(
            config = config,
            absolutePath = absolutePath,
            depth = depth,
        )
        val response = execute(request)
        // A null body becomes an empty string, so both the thrown exception and the returned XML
        // always get non-null text.
        val responseBody = readBody(response) { it.string() }.orEmpty()
        // Closing before the check is fine, because the status code lives on the Response itself
        // and the body text has already been read in full.
        response.close()

        // 207 Multi-Status
        if (response.code !in setOf(207)) {
            throw WebDavHttpException(
                statusCode = response.code,
                responseBody = responseBody,
            )
        }

        return responseBody
    }

    /**
     * Downloads raw bytes from the remote WebDAV resource.
     */
    suspend fun get(
        config: RemoteAccountConfig,
        absolutePath: String,
    ): ByteArray {
        val request = requestBuilder.buildGetRequest(
            config = config,
            absolutePath = absolutePath,
        )
        val response = execute(request)
        // A missing body yields an empty array, so a 200 with no body returns zero bytes instead
        // of failing.
        val responseBytes = readBody(response) { it.bytes() } ?: ByteArray(0)

        // Only 200 is accepted; on a 404, for example, the bytes already read are decoded as UTF-8
        // text into the exception.
        if (response.code !in setOf(HttpURLConnection.HTTP_OK)) {
            response.close()
            throw WebDavHttpException(
                statusCode = response.code,
                responseBody = responseBytes.decodeToString(),
            )
        }

        response.close()
        return responseBytes
    }

    /**
     * Uploads raw bytes to the remote WebDAV resource using PUT.
     */
    suspend fun put(
        config: RemoteAccountConfig,
        absolutePath: String,
        bytes: ByteArray,
        ifMatch: String? = null,
        ifNoneMatch: String? = null,
    ): String? {
        val request = requestBuilder.buildPutRequest(
            config = config,
            absolutePath = absolutePath,
            bytes = bytes,
            ifMatch = ifMatch,
            ifNoneMatch = ifNoneMatch,
        )
        val response = execute(request)
        val responseBody = readBody(response) { it.string() }.orEmpty()

        // PUT accepts 200, 201 and 204, which cover both overwrite and create replies; any other
        // code, such as 412, is thrown with the body text.
        if (response.code !in setOf(
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_CREATED,
                HttpURLConnection.HTTP_NO_CONTENT,
            )
        ) {
            response.close()
            throw WebDavHttpException(
                statusCode = response.code,
                responseBody = responseBody,
            )
        }

        // The header is read before close; it is null when the server sends no ETag, which is why
        // the result is nullable.
        val responseETag = response.header("ETag")
        response.close()
        return responseETag
    }

    /**
     * Creates a collection using the MKCOL HTTP method.
     */
    suspend fun mkcol(
        config: RemoteAccountConfig,
        absolutePath: String,
    ) {
        val request = requestBuilder.buildMkcolRequest(
            config = config,
            absolutePath = absolutePath,
        )
        val response = execute(request)
        val responseBody = readBody(response) { it.string() }.orEmpty()
        response.close()

        // Only 201 counts as success for MKCOL; any other status, 200 included, raises
        // WebDavHttpException.
        if (response.code !in setOf(HttpURLConnection.HTTP_CREATED)) {
            throw WebDavHttpException(
                statusCode = response.code,
                responseBody = responseBody,
            )
        }
    }

    /**
     * Deletes a remote resource using the DELETE HTTP method.
     */
    suspend fun delete(
        config: RemoteAccountConfig,
        absolutePath: String,
        ifMatch: String?,
    ) {
        val request = requestBuilder.buildDeleteRequest(
            config = config,
            absolutePath = absolutePath,
            ifMatch = ifMatch,
        )
        val response = execute(request)
        val responseBody = readBody(response) { it.string() }.orEmpty()
        response.close()

        // DELETE accepts 200 or 204, so a 207 multi-status reply is treated as a failure.
        if (response.code !in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT)) {
            throw WebDavHttpException(
                statusCode = response.code,
                responseBody = responseBody,
            )
        }
    }

    /**
     * Moves the blocking OkHttp call onto Dispatchers.IO so callers may suspend from any thread;
     * only IOException is wrapped, and other exceptions pass through unchanged.
     */
    private suspend fun execute(request: Request): Response = withContext(Dispatchers.IO) {
        try {
            okHttpClient.newCall(request).execute()
        } catch (exception: IOException) {
            throw WebDavNetworkException(exception)
        }
    }

    /**
     * The body is read on the IO dispatcher as well, and its read failures are wrapped the same way.
     */
    private suspend fun <T> readBody(response: Response, read: (ResponseBody) -> T): T? =
        withContext(Dispatchers.IO) {
            try {
                // Returns null when the response has no body, which leaves each caller to pick its
                // own empty default.
                response.body?.let(read)
            } catch (exception: IOException) {
                throw WebDavNetworkException(exception)
            }
        }
}
