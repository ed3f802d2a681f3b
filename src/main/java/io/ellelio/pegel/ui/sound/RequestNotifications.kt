package io.ellelio.pegel.ui.sound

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
