/*
 * Room row in the sync_commands table, keyed by a string id; baseEtag is the only nullable column.
 */
package com.lanrelor.fileaccess.offline.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_commands")
data class SyncCommandEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val type: String,
    val relativePath: String,
    val baseEtag: String?,
    val createdAt: Long,
    val status: String,
)
