package com.lanrelor.fileaccess.offline

interface ConnectivityChecker {
    fun isOnline(): Boolean
}
