package io.ellelio.pegel.update

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.IntentCompat
import java.io.File

/**
 * [InstallGateway] on the platform's [PackageInstaller].
 *
 * The session's status comes back through a receiver registered at run time (no manifest entry):
 * an app that isn't a system installer gets STATUS_PENDING_USER_ACTION first and has to start the
 * confirmation screen itself, or the installation never goes on.
 */
class AndroidInstallGateway(app: Context) : InstallGateway {
    /**
     * Named apart from the constructor parameter: initializers below would otherwise capture the
     * parameter, which may be an activity, instead of the application context.
     */
    private val appContext = app.applicationContext

    /** Session and failure callback of the installation in progress; one runs at a time. */
    @Volatile
    private var pending: Pair<Int, () -> Unit>? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val (sessionId, onFailed) = pending ?: return
            // A late status of an earlier session must not touch the current one.
            if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return
            val status =
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm = IntentCompat.getParcelableExtra(
                        intent, Intent.EXTRA_INTENT, Intent::class.java,
                    )
                    try {
                        if (confirm == null) {
                            failed(onFailed)
                        } else {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            appContext.startActivity(confirm)
                        }
                    } catch (e: ActivityNotFoundException) {
                        failed(onFailed)
                    }
                }
                // On success the package is replaced and this process with it; nothing left to do.
                PackageInstaller.STATUS_SUCCESS -> Unit
                else -> failed(onFailed)
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_STATUS)
        // Not ContextCompat.registerReceiver: below API 33 it guards the receiver with a permission
        // that only a merged androidx manifest declares, and this app's manifest doesn't, so the
        // status would never arrive there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    override fun canInstallPackages(): Boolean =
        appContext.packageManager.canRequestPackageInstalls()

    override fun openInstallPermissionSettings(): Boolean = try {
        appContext.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    /**
     * Leaves the [SelfUpdateMarker] before committing: a successful commit replaces the package
     * and kills this process, so there is no later moment to write it.
     */
    override fun install(apk: File, onFailed: () -> Unit) {
        val installer = appContext.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        pending = sessionId to onFailed
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite(APK_NAME, 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                SelfUpdateMarker.mark(appContext)
                // The installer fills in the status extras, which only a mutable PendingIntent
                // takes; FLAG_MUTABLE exists (and is required) from API 31, before that every
                // PendingIntent is mutable.
                val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
                val status = PendingIntent.getBroadcast(
                    appContext,
                    sessionId,
                    Intent(ACTION_STATUS).setPackage(appContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(status.intentSender)
            } catch (e: Exception) {
                SelfUpdateMarker.consume(appContext)
                session.abandon()
                throw e
            }
        }
    }

    /** The installation didn't happen, so the marker must not announce one later. */
    private fun failed(onFailed: () -> Unit) {
        SelfUpdateMarker.consume(appContext)
        onFailed()
    }

    private companion object {
        const val ACTION_STATUS = "io.ellelio.pegel.update.INSTALL_STATUS"
        const val APK_NAME = "pegel.apk"
    }
}
