package com.lanrelor.fileaccess.offline

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenProjectTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun opensOnlineAndReopensFromTheCacheOffline(): Unit = runBlocking {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        server.layProject("Poems")
        server.lay("Empty.scriv/readme.txt")
        server.layProject("Locked")
        server.lay("Locked.scriv/Files/user.lock")
        val config = server.config().run { copy(serverUrl = "$serverUrl/") }
        val service = FileAccessServiceFactory.fileAccessService()

        val novel = FileAccessServiceFactory.openProject(config, "/Novel.scriv")
        assertEquals("http://127.0.0.1:${server.httpPort}/Novel.scriv", novel.remoteUri)
        assertEquals(listOf("Files", "Novel.scrivx"), service.listDirectory(novel, "/"))
        assertEquals(listOf("styles.xml", "version.txt"), service.listDirectory(novel, "Files"))
        assertNotEquals(novel.projectId, FileAccessServiceFactory.openProject(config, "Poems.scriv").projectId)
        assertThrows(FileAccessException.NotFound::class.java) {
            runBlocking { FileAccessServiceFactory.openProject(config, "/Empty.scriv") }
        }
        assertThrows(FileAccessException.ProjectLocked::class.java) {
            runBlocking { FileAccessServiceFactory.openProject(config, "/Locked.scriv") }
        }
        FileAccessServiceFactory.closeProject(novel)

        setDeviceOnline(false)
        val reopened = FileAccessServiceFactory.openProject(config, "Novel.scriv/")
        assertEquals(novel, reopened)
        assertArrayEquals("Novel.scriv/Files/version.txt".toByteArray(), service.readFile(reopened, "Files/version.txt"))
        assertThrows(FileAccessException.NotCachedOffline::class.java) {
            runBlocking { FileAccessServiceFactory.openProject(config, "/Empty.scriv") }
        }
    }
}
