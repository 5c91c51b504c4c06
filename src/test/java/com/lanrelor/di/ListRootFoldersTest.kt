package com.lanrelor.di

import com.lanrelor.fileaccess.RemoteEntry
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import com.lanrelor.testing.NextcloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListRootFoldersTest {
    @get:Rule
    val server = NextcloudStandIn()

    @Test
    fun listsTheRootSortedWithProjectsFlagged() = runBlocking {
        AndroidKeyStoreStandIn.install()
        server.lay("Novel.scriv/Novel.scrivx")
        server.lay("Notes/todo.txt")
        server.lay("a file.txt")

        val entries = FileAccessServiceFactory.fileAccessService().listRemoteEntries(server.config(), "/")

        assertEquals(
            listOf(
                RemoteEntry("a file.txt", "/a file.txt", isDirectory = false, isScrivProject = false),
                RemoteEntry("Notes", "/Notes", isDirectory = true, isScrivProject = false),
                RemoteEntry("Novel.scriv", "/Novel.scriv", isDirectory = true, isScrivProject = true),
            ),
            entries,
        )
    }
}
