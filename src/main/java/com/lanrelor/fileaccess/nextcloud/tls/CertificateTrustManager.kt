/*
 * Wraps the platform's default X.509 trust manager so that a server can be accepted by a SHA-256
 * hash of its leaf public key instead of by the system CA verdict. createTrustBundle builds one
 * such manager and an SSLContext initialised with it, and returns both as a TrustBundle. sha256Pin
 * yields the "sha256/"-prefixed form that normalizePin strips again, because both go through the
 * same key hash.
 */
package com.lanrelor.fileaccess.nextcloud.tls

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CertificateTrustManager(
    private val systemTrustManager: X509TrustManager = defaultSystemTrustManager(),
    private val pinnedCertSha256: String? = null
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        systemTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificateChain = chain ?: throw CertificateException("Missing server certificate chain.")
        // The system check always runs, but its exception is held rather than thrown, so that a
        // pin can still accept the chain.
        val systemFailure = try {
            systemTrustManager.checkServerTrusted(certificateChain, authType)
            null
        } catch (error: CertificateException) {
            error
        }

        // Without a pin the system verdict applies; with a pin only the leaf's public key hash decides.
        val normalizedPin = normalizePin(pinnedCertSha256)
        if (normalizedPin == null) {
            if (systemFailure != null) {
                throw systemFailure
            }
            return
        }

        // Only the first chain element, the leaf, is hashed; intermediates and the root are never
        // compared.
        val leaf = certificateChain.firstOrNull()
            ?: throw CertificateException("Empty server certificate chain.")
        val leafPin = sha256SpkiBase64(leaf)
        // The comparison is exact against standard padded Base64, e.g. 44 characters for a 32-byte
        // digest, so a hex or URL-safe pin never matches.
        if (leafPin != normalizedPin) {
            throw CertificateException("Pinned certificate mismatch.")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrustManager.acceptedIssuers

    companion object {
        fun createTrustBundle(pinnedCertSha256: String?): TrustBundle {
            val systemTrustManager = defaultSystemTrustManager()
            val trustManager = CertificateTrustManager(
                systemTrustManager = systemTrustManager,
                pinnedCertSha256 = pinnedCertSha256
            )
            val sslContext = SSLContext.getInstance("TLS")
            // Handshakes through this context's socket factory run the pin check above.
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            return TrustBundle(
                trustManager = trustManager,
                sslSocketFactory = sslContext.socketFactory
            )
        }

        fun sha256Pin(certificate: X509Certificate): String {
            return "sha256/${sha256SpkiBase64(certificate)}"
        }

        private fun defaultSystemTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the platform's default CA store.
            factory.init(null as KeyStore?)
            return factory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull()
                ?: throw IllegalStateException("No default X509TrustManager available.")
        }

        /**
         * A null or blank pin disables pinning; "sha256/abc=" and "abc=" normalise to the same
         * value.
         */
        private fun normalizePin(pin: String?): String? {
            val normalized = pin?.trim().orEmpty()
            if (normalized.isEmpty()) return null
            return normalized.removePrefix("sha256/")
        }

        /**
         * Hashes the DER-encoded public key, so a reissued certificate with the same key keeps its
         * pin.
         */
        private fun sha256SpkiBase64(certificate: X509Certificate): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(certificate.publicKey.encoded)
            return Base64.getEncoder().encodeToString(digest)
        }
    }
}
