/*
 * Holds one command to sync and the queued command ids it covers.
 */
package com.lanrelor.fileaccess.offline.sync

data class CoalescedSyncCommand(
    val command: SyncCommandEntity,
    val sourceCommandIds: List<String>,
)
