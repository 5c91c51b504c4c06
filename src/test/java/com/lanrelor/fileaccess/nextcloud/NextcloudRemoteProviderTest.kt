package com.lanrelor.fileaccess.nextcloud

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.testing.NextcloudStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class NextcloudRemoteProviderTest {
    @get:Rule
    val server = NextcloudStandIn()

    private val client = OkHttpClient()
    private val provider = NextcloudRemoteProvider(client)

    private fun <T : Throwable> failsWith(type: Class<T>, call: suspend () -> Unit): T =
        assertThrows(type) { runBlocking { call() } }

    @Test
    fun mapsTheServersRefusals() {
        val config = server.config()
        server.lay("Novel.scriv/Novel.scrivx")

        assertEquals(
            FileAccessException.NotFound("/missing.txt"),
            failsWith(FileAccessException.NotFound::class.java) { provider.download(config, "missing.txt") },
        )
        // 412: the If-Match ETag is stale.
        failsWith(FileAccessException.ConflictDetected::class.java) {
            provider.upload(config, "/Novel.scriv/Novel.scrivx", ByteArray(1), "\"stale\"")
        }
        val methodNotAllowed = failsWith(FileAccessException.Unavailable::class.java) {
            provider.mkdir(config, "/Novel.scriv")
        }
        assertEquals("HTTP 405", methodNotAllowed.details)

        val lock = """<?xml version="1.0"?><d:lockinfo xmlns:d="DAV:"><d:lockscope><d:exclusive/></d:lockscope>""" +
            """<d:locktype><d:write/></d:locktype></d:lockinfo>"""
        val locked = client.newCall(
            Request.Builder()
                .url("http://127.0.0.1:${server.httpPort}/remote.php/dav/files/alice/Novel.scriv/Novel.scrivx")
                .header("Authorization", Credentials.basic(NextcloudStandIn.USER, NextcloudStandIn.PASSWORD))
                .method("LOCK", lock.toRequestBody())
                .build(),
        ).execute().use { it.code }
        assertEquals(200, locked)
        failsWith(FileAccessException.ProjectLocked::class.java) {
            provider.upload(config, "/Novel.scriv/Novel.scrivx", ByteArray(1), null)
        }
    }

    @Test
    fun aSlowDownloadLeavesTheCallerFreeAndEndsCancelledWhenCancelled(): Unit = runBlocking {
        MockWebServer().use { slow ->
            repeat(2) {
                slow.enqueue(MockResponse().setBody("0123456789").throttleBody(1, 100, TimeUnit.MILLISECONDS))
            }
            val config = RemoteAccountConfig(slow.url("/").toString(), NextcloudStandIn.USER, NextcloudStandIn.PASSWORD)

            val download = async { provider.download(config, "/a.txt") }
            delay(300)
            // The caller's thread runs on while the body is still arriving.
            assertTrue(download.isActive)
            assertEquals("0123456789", download.await().decodeToString())

            val cancelled = launch { provider.download(config, "/a.txt") }
            delay(300)
            cancelled.cancelAndJoin()
            assertTrue(cancelled.isCancelled)
        }
    }
}
