package io.ellelio.pegel.update

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs [UpdateChecker.check] for the job scheduled by [UpdateScheduler]. */
class UpdateJobService : JobService() {
    /** onStartJob is called on the main thread, so the network request runs on IO. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            UpdateChecker.check(applicationContext)
            // A stopped job must not be finished again.
            if (isActive) jobFinished(params, false)
        }
        // The work goes on in the background; jobFinished ends it.
        return true
    }

    /** Returns false: a periodic job runs again in its next period anyway. */
    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren()
        return false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
