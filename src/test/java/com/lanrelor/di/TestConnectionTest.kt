package com.lanrelor.di

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestConnectionTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun testsTheConnectionWithAnAccount() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val service = FileAccessServiceFactory.fileAccessService()

        service.testConnection(server.config())
        assertThrows(FileAccessException.Unauthorized::class.java) {
            runBlocking { service.testConnection(server.config().copy(appPassword = "wrong")) }
        }
        val nothingListens = server.config().copy(serverUrl = "http://127.0.0.1:${NextcloudStandIn.freePort()}")
        assertThrows(FileAccessException.Unavailable::class.java) {
            runBlocking { service.testConnection(nothingListens) }
        }
        val blank = assertThrows(FileAccessException.Unavailable::class.java) {
            runBlocking { service.testConnection(server.config().copy(serverUrl = " ")) }
        }
        assertEquals("Invalid server URL:  ", blank.message)
    }
}
