/*
 * Checks that CacheEvictionManager, once a project's document files pass a byte limit, deletes the
 * least recently modified documents under Files/Data. It keeps the binder, version and styles
 * files, and it keeps any document that still has a queued write. The cache sits in a temporary
 * folder and the queue in an in-memory Room database.
 */
package com.lanrelor.fileaccess.offline.cache

import androidx.room.Room
import com.lanrelor.fileaccess.offline.sync.CommandQueue
import com.lanrelor.fileaccess.offline.sync.SyncCommandRoomDatabase
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheEvictionManagerTest {

    @Test
    fun dropsTheOldestDocumentsOverTheByteLimit() = runBlocking {
        val cache = ProjectCache(Files.createTempDirectory("cache").toFile())
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SyncCommandRoomDatabase::class.java).build()
        val queue = CommandQueue(dao = database.syncCommandDao())
        val kept = listOf("Novel.scrivx", "Files/version.txt", "Files/styles.xml")
        kept.forEach { cache.write("p", it, ByteArray(100)) }
        val documents = (1..4).map { "Files/Data/D$it/content.rtf" }
        documents.forEachIndexed { index, path ->
            cache.write("p", path, ByteArray(100))
            cache.mirrorRoot("p").resolve(path).setLastModified(1_000_000L * (index + 1))
        }
        queue.enqueue("p", CommandQueue.TYPE_WRITE_FILE, documents[0], null)

        // Four 100-byte documents make 400 bytes against a limit of 250, and the three
        // non-document files do not count. D1 is kept for its queued write but still counts.
        // Dropping the oldest, D2, leaves 300; dropping D3 leaves 200, which fits, so D4 stays.
        CacheEvictionManager(cache, queue, maxDocumentCacheBytesPerProject = 250).evictIfNeeded()

        assertEquals(
            kept + documents[0] + documents[3],
            (kept + documents).filter { cache.exists("p", it) },
        )
        database.close()
    }
}
