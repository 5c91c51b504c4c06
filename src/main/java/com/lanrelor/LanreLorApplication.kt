/*
 * Startup hook that gives the file access factory its context and hands WorkManager a default
 * configuration.
 */
package com.lanrelor

import android.app.Application
import androidx.work.Configuration
import com.lanrelor.di.FileAccessServiceFactory

class LanreLorApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Must run before any factory use, which otherwise fails with an error.
        FileAccessServiceFactory.initialize(applicationContext)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
