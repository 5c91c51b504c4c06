/*
 * IOException that keeps a lower-level IOException as its cause, under a fixed message.
 */
package com.lanrelor.fileaccess.nextcloud.webdav

import java.io.IOException

class WebDavNetworkException(
    cause: IOException,
) : IOException("WebDAV network request failed.", cause)
