/*
 * Stores one pinned certificate hash per server in encrypted shared preferences, and serves
 * ServerTrustStore lookups from them. savePin and getPinnedSha256 normalize the URL the same way,
 * so a value written under one spelling of a URL is found under another.
 */
package com.lanrelor.trust

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanrelor.fileaccess.nextcloud.tls.ServerTrustStore

class ServerTrustRepository(context: Context) : ServerTrustStore {

    private val appContext = context.applicationContext
    /**
     * The master key and the encrypted file are created on first access, and only once across
     * threads.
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
     * A blank URL or pin is ignored without error, and apply() writes in the background.
     */
    fun savePin(serverUrl: String, sha256: String) {
        val normalizedServerUrl = normalizeServerUrl(serverUrl) ?: return
        val normalizedPin = normalizePin(sha256) ?: return
        preferences.edit().putString(keyForServer(normalizedServerUrl), normalizedPin).apply()
    }

    /**
     * The value comes back exactly as saved, already carrying the "sha256/" prefix.
     */
    override fun getPinnedSha256(serverUrl: String): String? {
        val normalizedServerUrl = normalizeServerUrl(serverUrl) ?: return null
        return preferences.getString(keyForServer(normalizedServerUrl), null)
    }

    private fun keyForServer(normalizedServerUrl: String): String = "pin::$normalizedServerUrl"

    private fun normalizeServerUrl(serverUrl: String): String? {
        return serverUrl.trim()
            .trimEnd('/')
            .lowercase()
            .ifBlank { null }
    }

    /**
     * "abc" becomes "sha256/abc", while "sha256/abc" is kept as it is.
     */
    private fun normalizePin(pin: String): String? {
        val trimmed = pin.trim()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("sha256/")) trimmed else "sha256/$trimmed"
    }

    companion object {
        private const val PREFERENCES_NAME = "server_trust_secure_prefs"
    }
}
