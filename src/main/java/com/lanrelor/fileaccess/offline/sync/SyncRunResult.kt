package com.lanrelor.fileaccess.offline.sync

import com.lanrelor.fileaccess.SyncState
import java.time.Instant

/**
 * lastSuccessfulSync and lastError are nullable; conflictedPaths may be empty.
 */
public data class SyncRunResult(
    public val state: SyncState,
    public val conflictedPaths: List<String>,
    public val lastSuccessfulSync: Instant?,
    public val lastError: String?,
)
