/*
 * Drives DebugActivity against NextcloudStandIn's HTTPS port with a saved account. The screen
 * shows the saved account's fields. The first connection test fails and the screen offers the
 * server certificate's sha256 pin. Tapping Trust stores that pin and then connects, after which
 * listing root folders finds the project. A blank server URL is reported as invalid, and the trust
 * line stays hidden.
 */
package com.lanrelor.ui.debug

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.lanrelor.R
import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.nextcloud.tls.CertificateTrustManager
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.stubs.tapAndWait
import com.lanrelor.testing.NextcloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    @get:Rule
    val server = NextcloudStandIn()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun opensWithTheAccountAndTrustsAServerOnRequest() {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        val account = server.config(https = true)
        FileAccessServiceFactory.accountRepository().save(account)

        val screen = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        assertEquals(
            listOf(account.serverUrl, account.username, account.appPassword),
            listOf(R.id.server_url, R.id.username, R.id.app_password).map { screen.text(it) },
        )

        assertTrue(screen.tapAndWait(R.id.test_connection).startsWith("Failed: "))
        val pin = CertificateTrustManager.sha256Pin(server.certificate())
        assertEquals("The server shows certificate $pin", screen.text(R.id.trust_fingerprint))
        assertEquals("Connection OK", screen.tapAndWait(R.id.trust))
        assertEquals(pin, FileAccessServiceFactory.serverTrustRepository().getPinnedSha256(account.serverUrl))
        // Once the pin is stored, the trust line is hidden again.
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.trust_line).visibility)
        // Root folders are listed as [kind] name, and Novel.scriv is marked as a project.
        assertEquals("[project] Novel.scriv", screen.tapAndWait(R.id.list_root_folders))

        // The expected error message quotes the typed blank, so this checks that the screen reads
        // the field on each tap rather than the saved account.
        screen.requireViewById<TextView>(R.id.server_url).text = " "
        assertEquals("Failed: Invalid server URL:  ", screen.tapAndWait(R.id.test_connection))
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.trust_line).visibility)
    }
}
