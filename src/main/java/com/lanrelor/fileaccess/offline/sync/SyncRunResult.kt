/*
 * Data holder pairing a SyncState and conflicted paths with an optional last-success instant and
 * error text.
 */
package com.lanrelor.fileaccess.offline.sync

import com.lanrelor.fileaccess.SyncState
import java.time.Instant

data class SyncRunResult(
    val state: SyncState,
    val conflictedPaths: List<String>,
    val lastSuccessfulSync: Instant?,
    val lastError: String?,
)
