package com.lanrelor.fileaccess.nextcloud.tls

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.nextcloud.NextcloudRemoteProvider
import com.lanrelor.testing.NextcloudStandIn
import com.lanrelor.trust.CertificateFingerprintHelper
import java.security.cert.CertificateException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test

class CertificatePinningTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun trustsASelfSignedServerByItsPinOnly() = runBlocking {
        val certificate = server.certificate()
        val pin = CertificateTrustManager.sha256Pin(certificate)
        assertEquals(pin, CertificateFingerprintHelper.fetchSpkiPin("127.0.0.1:${server.httpsPort}"))
        assertNull(CertificateFingerprintHelper.fetchSpkiPin(server.config().serverUrl))

        val chain = arrayOf(certificate)
        assertThrows(CertificateException::class.java) { CertificateTrustManager().checkServerTrusted(chain, "RSA") }
        CertificateTrustManager(pinnedCertSha256 = pin.removePrefix("sha256/")).checkServerTrusted(chain, "RSA")
        assertThrows(CertificateException::class.java) {
            CertificateTrustManager(pinnedCertSha256 = "sha256/AAAA").checkServerTrusted(chain, "RSA")
        }

        val secure = server.config(https = true)
        NextcloudRemoteProvider.fromTrustStore({ pin }).testConnection(secure)
        assertThrows(FileAccessException.Unavailable::class.java) {
            runBlocking { NextcloudRemoteProvider.fromTrustStore({ "sha256/AAAA" }).testConnection(secure) }
        }
        assertThrows(FileAccessException.Unavailable::class.java) {
            runBlocking { NextcloudRemoteProvider.fromTrustStore({ null }).testConnection(secure) }
        }
        Unit
    }
}
