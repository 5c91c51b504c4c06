package com.lanrelor.fileaccess.nextcloud.tls

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Pairs an X.509 trust manager with an SSL socket factory, as createTrustBundle returns them.
 */
data class TrustBundle(
    val trustManager: X509TrustManager,
    val sslSocketFactory: SSLSocketFactory
)
