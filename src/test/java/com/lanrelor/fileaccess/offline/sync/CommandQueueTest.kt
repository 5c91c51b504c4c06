/*
 * Runs CommandQueue over a file-backed Room database with commands for two projects and moves them
 * through the syncing, conflict and done statuses. listPendingCommands returns only STATUS_PENDING
 * rows. pendingRelativePaths also keeps syncing rows, and hasPendingCommands and
 * observeActiveCommands also keep conflict rows. Done rows drop out of all of these but stay in
 * listCommands.
 */
package com.lanrelor.fileaccess.offline.sync

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandQueueTest {

    @Test
    fun queuesCommandsInTheRoomDatabase() = runBlocking {
        // With fallbackToDestructiveMigration, Room rebuilds a leftover queue-test.db that has no
        // migration path instead of failing to open it.
        val database = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(),
            SyncCommandRoomDatabase::class.java,
            "queue-test.db",
        ).fallbackToDestructiveMigration().build()
        var now = 100L
        // Each command is stamped earlier than the one before, so only ORDER BY createdAt keeps the later one first.
        val queue = CommandQueue(dao = database.syncCommandDao(), nowProvider = { now-- })

        val write = queue.enqueue("p1", CommandQueue.TYPE_WRITE_FILE, "/Files//a.txt", "\"e1\"")
        val mkdir = queue.enqueue("p1", CommandQueue.TYPE_CREATE_DIR, "Files/b", null)
        queue.enqueue("p2", CommandQueue.TYPE_DELETE, "c.txt", null)

        assertEquals(listOf(mkdir.id, write.id), queue.listPendingCommands("p1").map { it.id })
        assertEquals(setOf("Files/a.txt", "Files/b"), queue.pendingRelativePaths("p1"))

        queue.markStatus(mkdir.id, CommandQueue.STATUS_SYNCING)
        queue.markStatus(listOf(write.id), CommandQueue.STATUS_CONFLICT)
        assertEquals(emptyList<SyncCommandEntity>(), queue.listPendingCommands("p1"))
        // The syncing mkdir still counts as a pending path, but the write in conflict no longer
        // does.
        assertEquals(setOf("Files/b"), queue.pendingRelativePaths("p1"))
        assertTrue(queue.hasPendingCommands("p1"))
        assertEquals(
            listOf(mkdir.id to CommandQueue.STATUS_SYNCING, write.id to CommandQueue.STATUS_CONFLICT),
            queue.observeActiveCommands("p1").first().map { it.id to it.status },
        )

        queue.markStatus(listOf(mkdir.id, write.id), CommandQueue.STATUS_DONE)
        assertFalse(queue.hasPendingCommands("p1"))
        assertEquals(emptyList<SyncCommandEntity>(), queue.observeActiveCommands("p1").first())
        // Only project p1 was marked done, so p2's delete is still pending.
        assertEquals(2, queue.listCommands("p1").size)
        assertTrue(queue.hasPendingCommands("p2"))
        database.close()
    }
}
