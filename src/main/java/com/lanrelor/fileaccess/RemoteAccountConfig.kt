package com.lanrelor.fileaccess

import java.io.Serializable

/**
 * Only toString redacts appPassword; Java serialization and equality still carry it in plain form.
 */
data class RemoteAccountConfig(
  val serverUrl: String,
  val username: String,
  val appPassword: String,
  val pinnedCertSha256: String? = null
) : Serializable {
  // Keeps the app password out of logs and debug output.
  override fun toString(): String {
    return "RemoteAccountConfig(serverUrl=$serverUrl, username=$username, appPassword=[REDACTED], pinnedCertSha256=$pinnedCertSha256)"
  }
}
