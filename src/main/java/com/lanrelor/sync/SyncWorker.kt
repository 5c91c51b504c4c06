/*
 * Runs a project sync in the background under WorkManager. oneTimeRequest builds a request that
 * waits for a connected network and passes the project id as input data under KEY_PROJECT_ID.
 * doWork initializes the service factory with the application context, reads that id back, and
 * hands it to syncOpenProject.
 */
package com.lanrelor.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.lanrelor.di.FileAccessServiceFactory

class SyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        FileAccessServiceFactory.initialize(applicationContext)
        // Trimming first means an id made only of spaces counts as missing, the same as an absent
        // key.
        val projectId = inputData.getString(KEY_PROJECT_ID)?.trim().orEmpty()
        // A blank id fails the work for good, because a retry would read the same input data.
        if (projectId.isBlank()) return Result.failure()

        // Any sync failure is treated as transient and retried by WorkManager.
        return runCatching {
            FileAccessServiceFactory.syncOpenProject(projectId)
            Result.success()
        }.getOrElse {
            Result.retry()
        }
    }

    companion object {
        const val KEY_PROJECT_ID: String = "projectId"

        fun oneTimeRequest(projectId: String): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString(KEY_PROJECT_ID, projectId).build())
                .build()
        }
    }
}
