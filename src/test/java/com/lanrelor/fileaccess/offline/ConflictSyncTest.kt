package com.lanrelor.fileaccess.offline

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.SyncState
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import com.lanrelor.testing.NextcloudStandIn.Companion.DOCUMENT
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConflictSyncTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun keepsTheServersVersionAndUploadsAConflictCopy() = runBlocking {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        val service = FileAccessServiceFactory.fileAccessService()
        val novel = FileAccessServiceFactory.openProject(server.config(), "/Novel.scriv")
        service.readFile(novel, DOCUMENT)

        server.file("Novel.scriv/$DOCUMENT").writeText("changed on the server")
        service.writeFile(novel, DOCUMENT, "changed in the app".toByteArray())
        FileAccessServiceFactory.syncOpenProject(novel.projectId)

        assertEquals("changed on the server", server.file("Novel.scriv/$DOCUMENT").readText())
        assertEquals("changed in the app", server.file("Novel.scriv/$DOCUMENT.conflict_android").readText())
        val status = service.syncStatus(novel).first()
        assertEquals(SyncState.CONFLICT to listOf(DOCUMENT), status.state to status.conflictedPaths)
    }
}
