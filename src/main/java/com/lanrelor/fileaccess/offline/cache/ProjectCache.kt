/*
 * Mirrors project files under baseDir/projects/<projectId>/mirror and keeps each file's etag as a
 * text file at the same relative path plus ".etag" under a sibling etag tree in the same project
 * directory. Every public path is first normalized, then checked against its root by canonical
 * path before any read or write. Most calls that succeed on a project also stamp the project
 * directory's modification time, which projectLastAccessMillis reports as the last access. Any
 * lookup goes through projectRoot, which creates the project directory, but only write, ensureDir
 * and the mirror helpers create the mirror itself.
 */
package com.lanrelor.fileaccess.offline.cache

import com.lanrelor.fileaccess.FileAccessException
import com.lanrelor.fileaccess.FileStat
import java.io.File
import java.io.IOException
import java.time.Instant

/** Local on-disk mirror of project files, with per-file etags kept in a separate tree. */
class ProjectCache(private val baseDir: File) {

    /**
     * Created once at construction; each project is a direct child directory named by its id.
     */
    private val projectsRoot = File(baseDir, "projects").apply { mkdirs() }
    /**
     * The etag tree sits beside "mirror" inside each project directory.
     */
    private val etagRootDirName = "etag"

    fun read(projectId: String, relativePath: String): ByteArray {
        val normalized = normalizeRelativePath(relativePath)
        val file = resolve(projectId, normalized)
        if (!file.exists()) {
            throw FileAccessException.NotFound(normalized)
        }
        if (file.isDirectory) {
            throw FileAccessException.InvalidOperation(normalized, "path is a directory, not a file")
        }
        // The access stamp is set only after both checks pass, so a missing path or a directory
        // does not count as a use.
        touchProject(projectId)
        return file.readBytes()
    }

    /**
     * The default null etag deletes any stored etag, so rewriting content without one drops the
     * old etag.
     */
    fun write(projectId: String, relativePath: String, bytes: ByteArray, etag: String? = null) {
        val normalized = normalizeRelativePath(relativePath)
        val file = resolve(projectId, normalized)
        // This also creates the mirror root, which resolve does not create.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        writeEtag(projectId, normalized, etag)
        touchProject(projectId)
    }

    fun updateEtag(projectId: String, relativePath: String, etag: String?) {
        val normalized = normalizeRelativePath(relativePath)
        if (normalized.isBlank()) return
        val file = resolve(projectId, normalized)
        // Missing paths and directories are skipped, so an etag is only kept for a file that
        // exists in the mirror.
        if (file.exists() && !file.isDirectory) {
            writeEtag(projectId, normalized, etag)
            touchProject(projectId)
        }
    }

    /**
     * Unlike the other lookups, this does not stamp the access time.
     */
    fun exists(projectId: String, relativePath: String): Boolean {
        return resolve(projectId, normalizeRelativePath(relativePath)).exists()
    }

    fun stat(projectId: String, relativePath: String): FileStat? {
        val normalized = normalizeRelativePath(relativePath)
        val file = resolve(projectId, normalized)
        if (!file.exists()) return null
        touchProject(projectId)
        // Directories report size 0 and no etag; lastModified is the entry's own time, not the
        // project access stamp.
        return FileStat(
            path = normalized,
            isDirectory = file.isDirectory,
            sizeBytes = if (file.isDirectory) 0L else file.length(),
            lastModified = Instant.ofEpochMilli(file.lastModified()),
            etag = if (file.isDirectory) null else readEtag(projectId, normalized)
        )
    }

    fun listDirectory(projectId: String, relativePath: String): List<String> {
        val normalized = normalizeRelativePath(relativePath)
        val dir = resolve(projectId, normalized)
        if (!dir.exists()) {
            throw FileAccessException.NotFound(normalized)
        }
        if (!dir.isDirectory) {
            throw FileAccessException.InvalidOperation(normalized, "path is a file, not a directory")
        }
        touchProject(projectId)
        // list() returns null on an I/O error, which is treated as empty; names are sorted as
        // strings, so "a10" comes before "a2".
        return (dir.list() ?: emptyArray()).sorted()
    }

    fun delete(projectId: String, relativePath: String) {
        val normalized = normalizeRelativePath(relativePath)
        // An input such as "/" normalizes to the empty string, which resolves to the mirror root.
        if (normalized.isEmpty()) {
            throw FileAccessException.InvalidOperation(normalized, "cannot delete project root")
        }
        val file = resolve(projectId, normalized)
        if (!file.exists()) {
            throw FileAccessException.NotFound(normalized)
        }
        file.deleteRecursively()
        // This removes both "<path>.etag" and, when a directory was deleted, the matching etag
        // subdirectory.
        deleteEtag(projectId, normalized)
        touchProject(projectId)
    }

    fun ensureDir(projectId: String, relativePath: String) {
        val normalized = normalizeRelativePath(relativePath)
        val dir = resolve(projectId, normalized)
        if (dir.exists() && !dir.isDirectory) {
            throw FileAccessException.InvalidOperation(normalized, "path is a file, not a directory")
        }
        dir.mkdirs()
        touchProject(projectId)
    }

    fun listProjectIds(): List<String> {
        // Lookups create bare project directories for any id, so only those holding a mirror
        // directory are listed.
        return (projectsRoot.listFiles() ?: emptyArray())
            .filter { it.isDirectory && File(it, "mirror").exists() }
            .map { it.name }
            .sorted()
    }

    fun projectLastAccessMillis(projectId: String): Long {
        // Because projectRoot creates the directory, an unknown id returns roughly the current
        // time.
        return projectRoot(projectId).lastModified()
    }

    fun mirrorRoot(projectId: String): File = ensureMirrorRoot(projectId)

    fun deleteProjectMirror(projectId: String) {
        // The project directory itself stays, but without a mirror it drops out of listProjectIds.
        ensureMirrorRoot(projectId).deleteRecursively()
        ensureEtagRoot(projectId).deleteRecursively()
    }

    fun toRelativePath(projectId: String, file: File): String? {
        val mirror = ensureMirrorRoot(projectId).canonicalFile
        val target = file.canonicalFile
        // Files outside the mirror give null; for mirror/a/b.txt the result is "a/b.txt" with
        // forward slashes.
        if (!target.path.startsWith(mirror.path)) return null
        return target.relativeTo(mirror).invariantSeparatorsPath
    }

    /**
     * " //a//b/ " becomes "a/b"; ".." segments are left here and caught by ensureWithinRoot.
     */
    fun normalizeRelativePath(path: String): String {
        return path.trim()
            .trim('/')
            .replace(Regex("/{2,}"), "/")
    }

    /**
     * Does not create the mirror, so a lookup on a project that is not cached leaves it uncached;
     * write and ensureDir make the folders they need.
     */
    private fun resolve(projectId: String, normalizedPath: String): File {
        return resolveWithin(projectId, normalizedPath) { File(projectRoot(it), "mirror") }
    }

    private fun resolveEtagFile(projectId: String, normalizedPath: String): File {
        if (normalizedPath.isBlank()) {
            throw FileAccessException.InvalidOperation(normalizedPath, "etag path cannot be project root")
        }
        // For "a/b.txt" this resolves to etag/a/b.txt.etag.
        return resolveWithin(projectId, "$normalizedPath.etag", ::ensureEtagRoot)
    }

    private fun resolveWithin(
        projectId: String,
        normalizedPath: String,
        rootResolver: (String) -> File
    ): File {
        val root = rootResolver(projectId)
        val candidate = if (normalizedPath.isEmpty()) root else File(root, normalizedPath)
        return ensureWithinRoot(root, candidate, normalizedPath)
    }

    private fun ensureWithinRoot(root: File, candidate: File, normalizedPath: String): File {
        try {
            val projectCanonical = root.canonicalFile
            val candidateCanonical = candidate.canonicalFile
            // The root itself is allowed; appending the separator keeps a sibling such as
            // "mirror-x" from passing as inside "mirror", and "../x" canonicalizes outside and is
            // rejected.
            if (candidateCanonical.path != projectCanonical.path &&
                !candidateCanonical.path.startsWith(projectCanonical.path + File.separator)
            ) {
                throw FileAccessException.InvalidOperation(normalizedPath, "path escapes project mirror")
            }
        } catch (ioException: IOException) {
            // canonicalFile can throw on an unresolvable path; that is reported as an invalid
            // operation.
            throw FileAccessException.InvalidOperation(normalizedPath, ioException.message ?: "invalid path")
        }
        return candidate
    }

    /**
     * Every call creates the directory.
     */
    private fun ensureMirrorRoot(projectId: String): File {
        return File(projectRoot(projectId), "mirror").apply { mkdirs() }
    }

    private fun ensureEtagRoot(projectId: String): File {
        return File(projectRoot(projectId), etagRootDirName).apply { mkdirs() }
    }

    private fun writeEtag(projectId: String, normalizedPath: String, etag: String?) {
        // The root has no etag, and returning here avoids resolveEtagFile's exception.
        if (normalizedPath.isBlank()) return
        val etagFile = resolveEtagFile(projectId, normalizedPath)
        if (etag == null) {
            // delete() on a missing file just returns false, so clearing is harmless when no etag
            // exists.
            etagFile.delete()
            return
        }
        etagFile.parentFile?.mkdirs()
        etagFile.writeText(etag)
    }

    private fun readEtag(projectId: String, normalizedPath: String): String? {
        if (normalizedPath.isBlank()) return null
        val etagFile = resolveEtagFile(projectId, normalizedPath)
        if (!etagFile.exists() || etagFile.isDirectory) return null
        // A blank stored etag reads as no etag.
        return etagFile.readText().takeIf { it.isNotBlank() }
    }

    private fun deleteEtag(projectId: String, normalizedPath: String) {
        if (normalizedPath.isBlank()) {
            ensureEtagRoot(projectId).deleteRecursively()
            return
        }
        val etagRoot = ensureEtagRoot(projectId)
        val etagFile = resolveEtagFile(projectId, normalizedPath)
        // The same path without the suffix is the etag subtree kept for a deleted directory.
        val etagDirectory = resolveWithin(projectId, normalizedPath, ::ensureEtagRoot)
        if (etagFile.exists()) {
            etagFile.delete()
        }
        // This guard keeps the etag root itself from being removed.
        if (etagDirectory.exists() && etagDirectory.path != etagRoot.path) {
            etagDirectory.deleteRecursively()
        }
    }

    private fun projectRoot(projectId: String): File {
        // Every call creates the project directory, including calls from read-only lookups.
        return File(projectsRoot, projectId).apply { mkdirs() }
    }

    private fun touchProject(projectId: String) {
        // The directory's modification time serves as the project's last-access stamp.
        projectRoot(projectId).setLastModified(System.currentTimeMillis())
    }
}
