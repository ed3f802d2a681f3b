package io.ellelio.pegel.ui.sound

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * A callable wrapper. Each call launches the notification permission request again through the
 * given launcher.
 */
internal class RequestNotifications(
    private val askNotifications: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestNotifications(askNotifications)
    }
}

/** Asks for the notification permission where the platform has one (Android 13 and later). */
internal fun requestNotifications(askNotifications: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
