/*
 * Reads the SHA-256 public-key pin that a server presents over HTTPS, so that the pin is known
 * before the server is trusted. fetchSpkiPin cleans the URL with normalizeHttpsUrl, opens one GET
 * connection on the IO dispatcher through a TLS context built around TrustAllManager, and passes
 * the first server certificate to extractSpkiPin. A blank or non-https URL, or an error during
 * connect, gives null instead of a pin.
 */
package com.lanrelor.trust

import com.lanrelor.fileaccess.nextcloud.tls.CertificateTrustManager
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CertificateFingerprintHelper {

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 8_000

    /**
     * Returns the SHA-256 pin of the certificate's public key.
     */
    fun extractSpkiPin(certificate: X509Certificate): String =
        CertificateTrustManager.sha256Pin(certificate)

    /**
     * The connection is always disconnected in finally, whether a pin, null or an error comes out
     * of connect.
     */
    suspend fun fetchSpkiPin(serverUrl: String): String? = withContext(Dispatchers.IO) {
        val probeUrl = normalizeHttpsUrl(serverUrl) ?: return@withContext null
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(TrustAllManager), SecureRandom())
        }
        // The cast fails, and null is returned, when the URL does not open an HTTPS connection.
        val connection = (URL(probeUrl).openConnection() as? HttpsURLConnection) ?: return@withContext null
        connection.apply {
            sslSocketFactory = sslContext.socketFactory
            hostnameVerifier = HostnameVerifier { _, _ -> true } // any certificate is accepted so its pin can be read before it is trusted
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
        }
        try {
            connection.connect()
            // The first entry of the peer chain is the server's own certificate, and its key is
            // the one pinned.
            val leafCertificate = connection.serverCertificates.firstOrNull() as? X509Certificate
            leafCertificate?.let(::extractSpkiPin)
        } catch (_: Throwable) {
            null
        } finally {
            connection.disconnect()
        }
    }

    internal fun normalizeHttpsUrl(serverUrl: String): String? {
        val trimmed = serverUrl.trim()
        if (trimmed.isBlank()) return null
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
        val withoutTrailingSlash = withScheme.trimEnd('/')
        // Only https URLs are probed.
        return if (withoutTrailingSlash.startsWith("https://")) "$withoutTrailingSlash/" else null
    }
}
