/*
 * Serializable enum of the five states a sync status can report.
 */
package com.lanrelor.fileaccess

import java.io.Serializable

enum class SyncState : Serializable {
  IDLE,
  SYNCING,
  OFFLINE,
  ERROR,
  CONFLICT
}
