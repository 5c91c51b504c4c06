/*
 * Stores a single Nextcloud account in encrypted shared preferences, opened lazily under an
 * AES-256-GCM master key on first access. save trims the URL and username but keeps the password
 * as given. load trims again and returns null unless all three fields are non-blank, and
 * loadOrEmpty maps that null to an all-empty config. clear wipes the whole file.
 */
package com.lanrelor.account

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanrelor.fileaccess.RemoteAccountConfig

class NextcloudAccountRepository(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Synchronized lazy creation means concurrent first callers share one encrypted preferences
     * instance.
     */
    private val preferences: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            appContext,
            PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Saves or replaces the configured Nextcloud account.
     */
    fun save(config: RemoteAccountConfig) {
        // apply writes to disk asynchronously, so a failed disk write is not reported to the
        // caller.
        preferences.edit()
            .putString(KEY_SERVER_URL, config.serverUrl.trim())
            .putString(KEY_USERNAME, config.username.trim())
            .putString(KEY_APP_PASSWORD, config.appPassword)
            .apply()
    }

    /**
     * Loads the configured account, or null when any required field is missing.
     */
    fun load(): RemoteAccountConfig? {
        val serverUrl = preferences.getString(KEY_SERVER_URL, null)?.trim().orEmpty()
        val username = preferences.getString(KEY_USERNAME, null)?.trim().orEmpty()
        val appPassword = preferences.getString(KEY_APP_PASSWORD, null).orEmpty()

        // A blank field, for example a URL saved as "  " that trims to empty, makes the whole
        // account count as unconfigured.
        if (serverUrl.isBlank() || username.isBlank() || appPassword.isBlank()) {
            return null
        }

        return RemoteAccountConfig(
            serverUrl = serverUrl,
            username = username,
            appPassword = appPassword,
        )
    }

    /**
     * Loads the configured account or an empty configuration.
     */
    fun loadOrEmpty(): RemoteAccountConfig {
        return load() ?: EMPTY_CONFIG
    }

    /** Deletes all stored related account fields. */
    fun clear() {
        // Removes every key in this preferences file, not just the three account keys.
        preferences.edit().clear().apply()
    }

    companion object {
        val EMPTY_CONFIG = RemoteAccountConfig(
            serverUrl = "",
            username = "",
            appPassword = "",
        )

        private const val PREFERENCES_NAME = "nextcloud_account_secure_prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_APP_PASSWORD = "app_password"
    }
}
