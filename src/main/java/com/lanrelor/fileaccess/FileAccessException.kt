/*
 * Models file access failures as a sealed hierarchy, so a when over FileAccessException can cover
 * every case without an else branch. Fixed conditions are singleton objects, and the rest are data
 * classes whose fields build the message passed to Exception.
 */
package com.lanrelor.fileaccess

sealed class FileAccessException(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause) {

    object Unauthorized : FileAccessException("Authentication failed or credentials are missing.")

    object ProjectLocked : FileAccessException("Project is locked by another editor.")

    data class SyncFailed(
        val commandId: String,
        override val cause: Throwable,
    ) : FileAccessException("Sync failed for command: $commandId", cause)

    /**
     * With details null the message falls back to fixed text, so Unavailable() reads "Provider
     * unavailable."
     */
    data class Unavailable(
        val details: String? = null,
    ) : FileAccessException(details ?: "Provider unavailable.")

    data class NotFound(val path: String) :
        FileAccessException("Path not found: $path")

    data class NotCachedOffline(val path: String) :
        FileAccessException("Path is not cached for offline usage: $path")

    data class ConflictDetected(val path: String) :
        FileAccessException("Conflict detected for path: $path")

    data class InvalidOperation(
        val path: String,
        val reason: String,
    ) : FileAccessException("Invalid operation at $path: $reason")
}
