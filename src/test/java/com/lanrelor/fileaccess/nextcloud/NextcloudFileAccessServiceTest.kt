package com.lanrelor.fileaccess.nextcloud

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class NextcloudFileAccessServiceTest {
    @get:Rule
    val server = NextcloudStandIn()

    private val service = NextcloudFileAccessService(NextcloudRemoteProvider(OkHttpClient()))

    @Test
    fun worksOnTheServerDirectly() = runBlocking {
        server.lay("Novel.scriv/Novel.scrivx", "<binder/>")
        server.lay("Empty.scriv/readme.txt")
        assertThrows(FileAccessException.NotFound::class.java) {
            runBlocking { service.openProject(server.config(), "/Empty.scriv") }
        }

        val handle = service.openProject(server.config(), "Novel.scriv/")
        assertArrayEquals("<binder/>".toByteArray(), service.readFile(handle, "Novel.scrivx"))
        service.writeFile(handle, "Novel.scrivx", "<binder>1</binder>".toByteArray())
        assertEquals("<binder>1</binder>", server.file("Novel.scriv/Novel.scrivx").readText())

        service.createDirectory(handle, "Files")
        service.createFile(handle, "Files/version.txt", "23".toByteArray())
        assertThrows(FileAccessException.ConflictDetected::class.java) {
            runBlocking { service.createFile(handle, "Files/version.txt", ByteArray(0)) }
        }
        assertEquals(listOf("Files", "Novel.scrivx"), service.listDirectory(handle, "/"))
        val stat = service.stat(handle, "Files/version.txt")!!
        assertEquals("/Novel.scriv/Files/version.txt" to 2L, stat.path to stat.sizeBytes)
        assertTrue(service.stat(handle, "Files")!!.isDirectory)

        service.delete(handle, "Files/version.txt")
        assertFalse(service.exists(handle, "Files/version.txt"))
        assertNull(service.stat(handle, "Files/version.txt"))
        assertTrue(service.exists(handle, "Files"))
    }
}
