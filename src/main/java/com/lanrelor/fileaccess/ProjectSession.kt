/*
 * Pairs a project handle with a mutable node map and an observable sync status; copy() shares both
 * by reference.
 */
package com.lanrelor.fileaccess

import kotlinx.coroutines.flow.MutableStateFlow

internal data class ProjectSession(
  val handle: ProjectHandle,
  val tree: MutableMap<String, InMemoryNode>,
  val syncStatus: MutableStateFlow<SyncStatus>
)
