package com.lanrelor.fileaccess.offline

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import com.lanrelor.testing.NextcloudStandIn.Companion.DOCUMENT
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadFileTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun readsFromTheCacheElseDownloadsWhileOnline(): Unit = runBlocking {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        server.lay("Novel.scriv/Files/Data/B2/content.rtf")
        val service = FileAccessServiceFactory.fileAccessService()
        val novel = FileAccessServiceFactory.openProject(server.config(), "/Novel.scriv")

        assertFalse(service.exists(novel, DOCUMENT))
        assertArrayEquals("Novel.scriv/$DOCUMENT".toByteArray(), service.readFile(novel, DOCUMENT))

        setDeviceOnline(false)
        server.file("Novel.scriv/$DOCUMENT").delete()
        assertArrayEquals("Novel.scriv/$DOCUMENT".toByteArray(), service.readFile(novel, "/$DOCUMENT"))
        assertThrows(FileAccessException.NotCachedOffline::class.java) {
            runBlocking { service.readFile(novel, "Files/Data/B2/content.rtf") }
        }
    }
}
