package com.lanrelor.fileaccess.offline

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.stubs.setDeviceOnline
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectEvictionTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun aFourthProjectEvictsTheLeastRecentlyUsedWithoutPendingCommands(): Unit = runBlocking {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        val names = listOf("One", "Two", "Three", "Four")
        names.forEach(server::layProject)
        val config = server.config()

        val one = FileAccessServiceFactory.openProject(config, "/One.scriv")
        FileAccessServiceFactory.fileAccessService().writeFile(one, "Files/version.txt", "2".toByteArray())
        names.drop(1).forEach { FileAccessServiceFactory.openProject(config, "/$it.scriv") }

        setDeviceOnline(false)
        FileAccessServiceFactory.openProject(config, "/One.scriv")
        FileAccessServiceFactory.openProject(config, "/Three.scriv")
        assertThrows(FileAccessException.NotCachedOffline::class.java) {
            runBlocking { FileAccessServiceFactory.openProject(config, "/Two.scriv") }
        }

        // The failed offline open leaves Two uncached, so it does not crowd Three out.
        setDeviceOnline(true)
        FileAccessServiceFactory.openProject(config, "/Four.scriv")
        setDeviceOnline(false)
        FileAccessServiceFactory.openProject(config, "/Three.scriv")
    }
}
