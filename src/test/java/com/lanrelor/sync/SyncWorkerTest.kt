package com.lanrelor.sync

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.testing.NextcloudStandIn
import com.lanrelor.testing.setDeviceOnline
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val server = NextcloudStandIn()

    /** Enqueues the request on the app's on-demand WorkManager and lets it run, as the device would. */
    private fun runToEnd(request: WorkRequest): WorkInfo.State {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        workManager.enqueue(request)
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = workManager.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        error("work did not finish")
    }

    @Test
    fun syncsTheOpenProjectInTheBackground() {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        server.layProject("Novel")
        val novel = runBlocking { FileAccessServiceFactory.openProject(server.config(), "/Novel.scriv") }
        setDeviceOnline(false)
        runBlocking { FileAccessServiceFactory.fileAccessService().writeFile(novel, "Files/version.txt", "24".toByteArray()) }
        setDeviceOnline(true)

        assertEquals(WorkInfo.State.SUCCEEDED, runToEnd(SyncWorker.oneTimeRequest(novel.projectId)))
        assertEquals("24", server.file("Novel.scriv/Files/version.txt").readText())
        assertEquals(WorkInfo.State.FAILED, runToEnd(SyncWorker.oneTimeRequest(" ")))
    }
}
