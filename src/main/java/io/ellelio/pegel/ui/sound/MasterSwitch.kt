/*
 * Builds the top bar's action content as a lambda that draws a Switch showing ui's enabled flag
 * and forwarding each toggle to the view model. The system notification setting is checked only
 * when switching on, so switching off never starts a request.
 */
package io.ellelio.pegel.ui.sound

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

/**
 * Top app bar action: master on/off switch. Turning it on asks for the
 * notification permission when notifications are disabled.
 */
internal fun masterSwitch(
    vm: SoundViewModel,
    context: Context,
    askNotifications: ManagedActivityResultLauncher<String, Boolean>,
    masterLabel: String,
    ui: State<SoundUi>,
): @Composable RowScope.() -> Unit = {
    Switch(
        checked = ui.value.enabled,
        onCheckedChange = { on ->
            vm.setEnabled(on)
            if (on && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                // On releases before Android 13 this call does nothing, so the switch turns on
                // while notifications stay off. setEnabled has already run and does not wait for
                // the request's answer.
                requestNotifications(askNotifications)
            }
        },
        modifier = Modifier.padding(end = 16.dp).semantics { contentDescription = masterLabel },
    )
}
