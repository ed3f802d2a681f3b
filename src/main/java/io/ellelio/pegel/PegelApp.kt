package io.ellelio.pegel

import android.app.Application
import io.ellelio.pegel.update.UpdateScheduler

class PegelApp : Application() {
    /**
     * Built lazily on first access rather than in onCreate, so the database and repository load
     * wait until needed.
     */
    val container: AppContainer by lazy { AppContainer(this) }
    override fun onCreate() {
        super.onCreate()
        // Guarded: a failure to schedule update checks must not stop the app from starting.
        runCatching {
            UpdateScheduler.ensureScheduled(this)
        }
    }
}
