/*
 * Serializable record of one remote listing item, with flags for directory and isScrivProject.
 */
package com.lanrelor.fileaccess

import java.io.Serializable

data class RemoteEntry(
  val name: String,
  val path: String,
  val isDirectory: Boolean,
  val isScrivProject: Boolean
) : Serializable
