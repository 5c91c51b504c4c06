/*
 * Serializable value that identifies a project by id, display name, remote URI and provider type.
 */
package com.lanrelor.fileaccess

import java.io.Serializable

data class ProjectHandle(
  val projectId: String,
  val displayName: String,
  val remoteUri: String,
  val providerType: ProviderType
) : Serializable
