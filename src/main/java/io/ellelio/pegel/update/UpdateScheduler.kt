package io.ellelio.pegel.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/** Schedules the daily background update check with the platform's [JobScheduler]. */
object UpdateScheduler {
    const val JOB_ID = 4201

    /**
     * Called on every app start. An already pending job is left alone, because scheduling it again
     * would restart its period. The job isn't persisted across reboots (that needs the boot
     * permission at scheduling time); the app's start after boot schedules it again.
     */
    fun ensureScheduled(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build(),
        )
    }
}
