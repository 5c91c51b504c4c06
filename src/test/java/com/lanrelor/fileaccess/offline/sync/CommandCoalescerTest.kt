/*
 * Checks how CommandCoalescer merges a project's queued rows into CoalescedSyncCommand entries.
 * Entries come out in createdAt order whatever the input order, and each carries the ids of the
 * rows it stands for.
 */
package com.lanrelor.fileaccess.offline.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class CommandCoalescerTest {
    private fun command(id: String, type: String, path: String, createdAt: Long, etag: String? = null) =
        SyncCommandEntity(id, "p", type, path, etag, createdAt, CommandQueue.STATUS_PENDING)

    @Test
    fun mergesWritesPerPathAtTheFirstWriteInTimeOrder() {
        val merged = CommandCoalescer().coalesce(
            listOf(
                command("w3", CommandQueue.TYPE_WRITE_FILE, "a.txt", 5, "e3"),
                command("d", CommandQueue.TYPE_CREATE_DIR, "dir", 2),
                command("w1", CommandQueue.TYPE_WRITE_FILE, "a.txt", 1, "e1"),
                command("x", CommandQueue.TYPE_WRITE_FILE, "b.txt", 3, "e2"),
            ),
        )
        // Sorted by time, the input is w1(1), d(2), x(3), w3(5). The two writes to a.txt become
        // one entry in w1's slot, with w1's time and etag but w3's id, listing w1 then w3.
        assertEquals(
            listOf(
                CoalescedSyncCommand(command("w3", CommandQueue.TYPE_WRITE_FILE, "a.txt", 1, "e1"), listOf("w1", "w3")),
                CoalescedSyncCommand(command("d", CommandQueue.TYPE_CREATE_DIR, "dir", 2), listOf("d")),
                CoalescedSyncCommand(command("x", CommandQueue.TYPE_WRITE_FILE, "b.txt", 3, "e2"), listOf("x")),
            ),
            merged,
        )
    }

    @Test
    fun aDeleteEndsThePathsMergeSoALaterWriteStaysAfterIt() {
        val write = command("w1", CommandQueue.TYPE_WRITE_FILE, "a.txt", 1, "e1")
        val delete = command("d", CommandQueue.TYPE_DELETE, "a.txt", 2, "e1")
        val rewrite = command("w2", CommandQueue.TYPE_WRITE_FILE, "a.txt", 3, "e1")
        // The input is given newest first. The delete on a.txt keeps the write before it from
        // absorbing the rewrite after it, so all three stay separate in time order.
        assertEquals(
            listOf(write, delete, rewrite).map { CoalescedSyncCommand(it, listOf(it.id)) },
            CommandCoalescer().coalesce(listOf(rewrite, delete, write)),
        )
    }
}
