/*
 * Serializable enum of the three provider kinds a project handle can name.
 */
package com.lanrelor.fileaccess

import java.io.Serializable

enum class ProviderType : Serializable {
  NEXTCLOUD,
  GOOGLE_DRIVE,
  LOCAL
}
