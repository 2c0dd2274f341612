package com.example

import android.app.Application
import androidx.work.Configuration

/**
 * Starts WorkManager on demand with its default configuration, so that
 * [NotificationWorker.schedule] works without androidx.startup's provider.
 */
class VelrixApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
