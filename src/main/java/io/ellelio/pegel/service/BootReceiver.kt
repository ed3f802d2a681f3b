package io.ellelio.pegel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.ellelio.pegel.container
import io.ellelio.pegel.update.SelfUpdateMarker
import io.ellelio.pegel.update.UpdateChecker

/**
 * Restarts Pegel's service after boot or an app update when enabled
 * ("Start on boot").
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // A marker left by the self-updater turns the package replacement
        // into an "updated" notice.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED &&
            SelfUpdateMarker.consume(context)
        ) {
            UpdateChecker.notifyUpdated(context)
        }
        // Reads the current settings snapshot. The service restarts only when both enabled and
        // startOnBoot are set.
        val settings = context.container.repository.settings.value
        // The result is ignored because a denied start already posts the attention note itself.
        if (settings.enabled && settings.startOnBoot) ServiceStarter.sync(context, true)
    }
}
