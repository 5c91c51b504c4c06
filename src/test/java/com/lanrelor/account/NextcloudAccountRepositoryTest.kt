package com.lanrelor.account

import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NextcloudAccountRepositoryTest {

    @Test
    fun savesLoadsAndClearsTheAccount() {
        AndroidKeyStoreStandIn.install()
        val repository = FileAccessServiceFactory.accountRepository()

        repository.save(RemoteAccountConfig("  https://cloud.example/ ", " alice ", " secret "))
        assertEquals(RemoteAccountConfig("https://cloud.example/", "alice", " secret "), repository.load())
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("nextcloud_account_secure_prefs", 0).all
        assertFalse(stored.toString().contains("secret") || stored.toString().contains("alice"))

        repository.save(RemoteAccountConfig("https://cloud.example", "alice", " "))
        assertNull(repository.load())
        assertEquals(NextcloudAccountRepository.EMPTY_CONFIG, repository.loadOrEmpty())

        repository.save(RemoteAccountConfig("https://cloud.example", "alice", "secret"))
        repository.clear()
        assertNull(repository.load())
    }
}
