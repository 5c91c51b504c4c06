/*
 * Serializable snapshot of sync state, pending command count, conflicted paths, and a last success
 * time and last error that may be null.
 */
package com.lanrelor.fileaccess

import java.io.Serializable
import java.time.Instant

data class SyncStatus(
  val state: SyncState,
  val pendingCommandCount: Int,
  val lastSuccessfulSync: Instant?,
  val lastError: String?,
  val conflictedPaths: List<String>
) : Serializable
