/*
 * Keeps offline project mirrors within two limits: a count of cached projects and a byte budget
 * for each project's Files/Data tree. Whole mirrors go first, least recently accessed first, and
 * then the oldest-modified files are deleted in each surviving project. Paths with pending queued
 * commands and core project files are always kept.
 */
package com.lanrelor.fileaccess.offline.cache

import com.lanrelor.fileaccess.offline.sync.CommandQueue
import java.io.File

class CacheEvictionManager(
    private val projectCache: ProjectCache,
    private val commandQueue: CommandQueue,
    private val maxCachedProjects: Int = DEFAULT_MAX_PROJECTS,
    private val maxDocumentCacheBytesPerProject: Long = DEFAULT_MAX_DOCUMENT_CACHE_BYTES
) {

    private companion object {
        const val DEFAULT_MAX_PROJECTS = 3
        /**
         * 500 MiB, that is 524,288,000 bytes.
         */
        const val DEFAULT_MAX_DOCUMENT_CACHE_BYTES = 500L * 1024L * 1024L
    }

    /**
     * Project eviction runs before this listing, so document trimming only walks mirrors that
     * survived.
     */
    suspend fun evictIfNeeded() {
        evictProjectsIfNeeded()
        projectCache.listProjectIds().forEach { projectId ->
            evictDocumentsIfNeeded(projectId)
        }
    }

    private suspend fun evictProjectsIfNeeded() {
        val projectIds = projectCache.listProjectIds()
        if (projectIds.size <= maxCachedProjects) return

        // Example: 5 projects with a limit of 3 gives 2 to remove; if the old projects have
        // pending commands, fewer or none go.
        var toRemove = projectIds.size - maxCachedProjects
        // Least recently accessed first; projects with pending commands are skipped and not counted.
        for (projectId in projectIds.sortedBy { projectCache.projectLastAccessMillis(it) }) {
            if (toRemove <= 0) break
            if (commandQueue.hasPendingCommands(projectId)) continue
            projectCache.deleteProjectMirror(projectId)
            toRemove--
        }
    }

    private suspend fun evictDocumentsIfNeeded(projectId: String) {
        val dataRoot = File(projectCache.mirrorRoot(projectId), "Files/Data")
        if (!dataRoot.exists() || !dataRoot.isDirectory) return

        val pendingPaths = commandQueue.pendingRelativePaths(projectId)
        var totalBytes = 0L
        val candidates = mutableListOf<CachedFile>()

        dataRoot.walkTopDown().forEach { file ->
            if (!file.isFile) return@forEach
            val relativePath = projectCache.toRelativePath(projectId, file) ?: return@forEach
            val size = file.length()
            // Protected files still count toward the total, so trimming can end above the limit
            // when they alone exceed it.
            totalBytes += size
            if (!isAlwaysKeep(relativePath) && !isProtectedByPendingCommand(relativePath, pendingPaths)) {
                candidates += CachedFile(file = file, relativePath = relativePath, sizeBytes = size)
            }
        }

        if (totalBytes <= maxDocumentCacheBytesPerProject) return

        // Files with the oldest modification time go first, and deleting stops once the total
        // drops to the limit.
        candidates
            .sortedBy { it.file.lastModified() }
            .forEach { cached ->
                if (totalBytes <= maxDocumentCacheBytesPerProject) return@forEach
                // A failed delete leaves the total unchanged and moves on to the next candidate.
                if (cached.file.delete()) {
                    totalBytes -= cached.sizeBytes
                }
            }
    }

    private fun isAlwaysKeep(relativePath: String): Boolean {
        // Lowercasing makes the match case-insensitive, so Files/Styles.xml is also kept.
        val normalized = relativePath.trim().lowercase()
        return normalized.endsWith(".scrivx") ||
            normalized == "files/version.txt" ||
            normalized == "files/styles.xml"
    }

    private fun isProtectedByPendingCommand(relativePath: String, pendingPaths: Set<String>): Boolean {
        val normalized = relativePath.trim()
        return pendingPaths.any { pending ->
            normalized == pending || normalized.startsWith("$pending/") || pending.startsWith("$normalized/")
        }
    }

    private data class CachedFile(
        val file: File,
        val relativePath: String,
        val sizeBytes: Long
    )
}
