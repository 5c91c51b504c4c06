/*
 * Single-method check of whether network access is available, usable as a lambda.
 */
package com.lanrelor.fileaccess.offline

fun interface ConnectivityChecker {
    fun isOnline(): Boolean
}
