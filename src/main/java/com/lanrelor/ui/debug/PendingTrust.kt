package com.lanrelor.ui.debug

private data class PendingTrust(
    val serverUrl: String,
    val fingerprint: String,
    val retryAction: DebugAction,
)
