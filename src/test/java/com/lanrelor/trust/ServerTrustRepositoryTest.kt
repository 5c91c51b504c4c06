/*
 * Checks ServerTrustRepository's pins. URLs match regardless of case, surrounding spaces and
 * trailing slashes. Pins are trimmed and get a sha256/ prefix when it is missing. A later pin
 * replaces an earlier one, a blank pin leaves the earlier one in place, and a blank URL gets no
 * pin.
 */
package com.lanrelor.trust

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTrustRepositoryTest {

    @Test
    fun keepsOnePinPerServer() {
        AndroidKeyStoreStandIn.install()
        val repository = FileAccessServiceFactory.serverTrustRepository()

        repository.savePin("https://Cloud.Example/", " abc= ")
        assertEquals("sha256/abc=", repository.getPinnedSha256(" https://cloud.example"))
        repository.savePin("https://cloud.example", "sha256/def=")
        repository.savePin("https://cloud.example", "  ")
        assertEquals("sha256/def=", repository.getPinnedSha256("HTTPS://CLOUD.EXAMPLE//"))

        repository.savePin(" ", "ghi=")
        assertNull(repository.getPinnedSha256(" "))
        assertNull(repository.getPinnedSha256("https://other.example"))
    }
}
