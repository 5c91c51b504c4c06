package com.lanrelor.fileaccess

import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class InMemoryFileAccessServiceTest {

    private val now = Instant.parse("2026-01-02T03:04:05Z")
    private val service = InMemoryFileAccessService(Clock.fixed(now, ZoneOffset.UTC))
    private val config = RemoteAccountConfig("https://cloud.example/", "alice", "secret")

    @Test
    fun holdsAWholeProjectInMemory() = runBlocking {
        val entry = RemoteEntry("Novel.scriv", "/Novel.scriv", isDirectory = true, isScrivProject = true)
        service.setRemoteEntries("/", listOf(entry))
        assertEquals(listOf(entry), service.listRemoteEntries(config, ""))

        val handle = service.openProject(config, "/Novel.scriv/")
        assertEquals("Novel.scriv", handle.displayName)
        assertEquals("https://cloud.example/Novel.scriv", handle.remoteUri)

        service.createDirectory(handle, "Files")
        service.createFile(handle, "/Files/notes.txt", "one".toByteArray())
        service.writeFile(handle, "Files/notes.txt", "two".toByteArray())
        assertArrayEquals("two".toByteArray(), service.readFile(handle, "Files//notes.txt"))
        assertEquals(listOf("notes.txt"), service.listDirectory(handle, "Files"))
        assertEquals(3L, service.stat(handle, "Files/notes.txt")?.sizeBytes)
        assertThrows(FileAccessException.ConflictDetected::class.java) {
            runBlocking { service.createFile(handle, "Files/notes.txt", ByteArray(0)) }
        }

        service.delete(handle, "Files")
        assertFalse(service.exists(handle, "Files/notes.txt"))
        assertNull(service.stat(handle, "Files"))

        service.syncNow(handle)
        val status = service.syncStatus(handle).first()
        assertEquals(SyncState.IDLE, status.state)
        assertEquals(now, status.lastSuccessfulSync)
    }

    @Test
    fun refusesBadCredentialsAndPaths(): Unit = runBlocking {
        assertThrows(FileAccessException.Unauthorized::class.java) {
            runBlocking { service.testConnection(config.copy(appPassword = " ")) }
        }
        val handle = service.openProject(config, "/Novel.scriv")
        assertThrows(FileAccessException.NotFound::class.java) {
            runBlocking { service.createFile(handle, "Missing/a.txt", ByteArray(0)) }
        }
        assertThrows(FileAccessException.InvalidOperation::class.java) {
            runBlocking { service.delete(handle, "/") }
        }
    }
}
