package com.lanrelor.fileaccess.offline

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.SyncState
import com.lanrelor.fileaccess.SyncStatus
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import com.lanrelor.testing.NextcloudStandIn.Companion.DOCUMENT
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineEditSyncTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun queuesEditsOfflineAndSyncsThemOnline() = runBlocking {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        val service = FileAccessServiceFactory.fileAccessService()
        val novel = FileAccessServiceFactory.openProject(server.config(), "/Novel.scriv")
        service.ensureCached(novel, DOCUMENT)

        setDeviceOnline(false)
        service.writeFile(novel, "Files/version.txt", "24".toByteArray())
        service.writeFile(novel, DOCUMENT, "first".toByteArray())
        service.writeFile(novel, DOCUMENT, "second".toByteArray())
        service.createFile(novel, "Files/Data/A1/notes.rtf", "notes".toByteArray())
        service.createDirectory(novel, "Files/Data/B2")
        service.delete(novel, "Files/styles.xml")
        val offline = service.syncStatus(novel).first()
        assertEquals(SyncState.OFFLINE to 6, offline.state to offline.pendingCommandCount)

        setDeviceOnline(true)
        assertTrue(FileAccessServiceFactory.syncOpenProject(novel.projectId))

        assertEquals("24", server.file("Novel.scriv/Files/version.txt").readText())
        assertEquals("second", server.file("Novel.scriv/$DOCUMENT").readText())
        assertEquals("notes", server.file("Novel.scriv/Files/Data/A1/notes.rtf").readText())
        assertTrue(server.file("Novel.scriv/Files/Data/B2").isDirectory)
        assertFalse(server.file("Novel.scriv/Files/styles.xml").exists())
        val synced = service.syncStatus(novel).first()
        assertNotNull(synced.lastSuccessfulSync)
        assertEquals(SyncStatus(SyncState.IDLE, 0, synced.lastSuccessfulSync, null, emptyList()), synced)
    }
}
