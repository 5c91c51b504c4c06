/*
 * Pairs a server URL and its fingerprint with the DebugAction to run again.
 */
package com.lanrelor.ui.debug

internal data class PendingTrust(
    val serverUrl: String,
    val fingerprint: String,
    val retryAction: DebugAction,
)
