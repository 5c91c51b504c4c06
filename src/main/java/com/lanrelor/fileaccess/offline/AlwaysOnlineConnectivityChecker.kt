/*
 * Reports the device as online every time, whatever the network state.
 */
package com.lanrelor.fileaccess.offline

object AlwaysOnlineConnectivityChecker : ConnectivityChecker {
    override fun isOnline(): Boolean = true
}
