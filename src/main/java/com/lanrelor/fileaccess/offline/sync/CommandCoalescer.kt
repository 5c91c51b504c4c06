package com.lanrelor.fileaccess.offline.sync

class CommandCoalescer {
    fun coalesce(commands: List<SyncCommandEntity>): List<CoalescedSyncCommand> {
        if (commands.isEmpty()) return emptyList()

        // sortedBy is stable, so commands with equal createdAt keep their input order and the
        // later one still counts as the latest write.
        val ordered = commands.sortedBy { it.createdAt }
        // Merged writes are keyed by the id of their first write; openMerges holds each path's
        // current run, which any other command on that path, such as a delete, ends.
        val writeMerges = mutableMapOf<String, WriteMergeState>()
        val openMerges = mutableMapOf<String, WriteMergeState>()

        ordered.forEach { command ->
            if (command.type != CommandQueue.TYPE_WRITE_FILE) {
                openMerges.remove(command.relativePath)
                return@forEach
            }
            // Writes are grouped by the exact relativePath string, with no normalization, so "a/b"
            // and "/a/b" stay separate.
            val existing = openMerges[command.relativePath]
            if (existing == null) {
                val merge = WriteMergeState(
                    firstCreatedAt = command.createdAt,
                    firstBaseEtag = command.baseEtag,
                    latestCommand = command,
                    sourceIds = mutableListOf(command.id),
                )
                openMerges[command.relativePath] = merge
                writeMerges[command.id] = merge
            } else {
                existing.latestCommand = command
                existing.sourceIds.add(command.id)
            }
        }

        val result = mutableListOf<CoalescedSyncCommand>()

        ordered.forEach { command ->
            when (command.type) {
                CommandQueue.TYPE_WRITE_FILE -> {
                    // Each merged write is emitted at the position of its first write. For
                    // example, writes A(t=1, etag e1) and B(t=5, etag e2) become B's fields with
                    // etag e1, createdAt 1 and ids [A, B].
                    val merged = writeMerges[command.id]
                    if (merged != null) {
                        result.add(
                            CoalescedSyncCommand(
                                command = merged.latestCommand.copy(
                                    baseEtag = merged.firstBaseEtag,
                                    createdAt = merged.firstCreatedAt,
                                ),
                                sourceCommandIds = merged.sourceIds.toList(),
                            ),
                        )
                    }
                }
                else -> result.add(CoalescedSyncCommand(command, listOf(command.id)))
            }
        }
        return result
    }

    private data class WriteMergeState(
        val firstCreatedAt: Long,
        val firstBaseEtag: String?,
        var latestCommand: SyncCommandEntity,
        val sourceIds: MutableList<String>,
    )
}
