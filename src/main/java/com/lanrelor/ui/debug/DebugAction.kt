/*
 * Lists the debug operations that a PendingTrust can name for retry.
 */
package com.lanrelor.ui.debug

internal enum class DebugAction {
    TEST_CONNECTION,
    LIST_ROOT_FOLDERS,
}
