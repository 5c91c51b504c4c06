/*
 * IOException carrying the rejected HTTP status code and response body text.
 */
package com.lanrelor.fileaccess.nextcloud.webdav

import java.io.IOException

class WebDavHttpException(
    val statusCode: Int,
    val responseBody: String,
) : IOException("WebDAV HTTP error: $statusCode")
