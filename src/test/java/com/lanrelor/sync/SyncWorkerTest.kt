/*
 * Runs SyncWorker through WorkManager against NextcloudStandIn. A write made while the device is
 * offline reaches the server on the next one-time run. A blank project id makes the run fail. With
 * the server stopped, the run ends back in ENQUEUED.
 */
package com.lanrelor.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.runMainLooperUntil
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val server = NextcloudStandIn()

    /** Enqueues the request on the app's on-demand WorkManager and lets it run once, as the device would. */
    private fun runOnce(request: WorkRequest): WorkInfo.State {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        workManager.enqueue(request)
        return runMainLooperUntil {
            val info = workManager.getWorkInfoById(request.id).get()!!
            // ENQUEUED after at least one attempt means the worker asked for a retry. Without the
            // attempt check, the state right after enqueue would end the wait before the worker
            // ran.
            info.state.takeIf { it.isFinished || it == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0 }
        }
    }

    @Test
    fun syncsTheOpenProjectInTheBackground() {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        // The project is opened while online, then the device goes offline so that the write below
        // is made offline and left for the worker to send.
        val novel = runBlocking { FileAccessServiceFactory.openProject(server.config(), "/Novel.scriv") }
        setDeviceOnline(false)
        runBlocking { FileAccessServiceFactory.fileAccessService().writeFile(novel, "Files/version.txt", "24".toByteArray()) }
        setDeviceOnline(true)

        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(SyncWorker.oneTimeRequest(novel.projectId)))
        assertEquals("24", server.file("Novel.scriv/Files/version.txt").readText())
        assertEquals(WorkInfo.State.FAILED, runOnce(SyncWorker.oneTimeRequest(" ")))

        runBlocking { FileAccessServiceFactory.fileAccessService().writeFile(novel, "Files/version.txt", "25".toByteArray()) }
        // The server is stopped after the write, so the worker's upload has nothing to connect to.
        server.stop()
        assertEquals(WorkInfo.State.ENQUEUED, runOnce(SyncWorker.oneTimeRequest(novel.projectId)))
    }
}
