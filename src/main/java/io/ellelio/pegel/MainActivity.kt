/*
 * Hosts the Compose UI under a theme driven by stored theme-mode and dynamic-color flows, and ties
 * the playback session to the activity lifecycle. Session intents are handled on a fresh launch in
 * onCreate and on every onNewIntent. onStop saves repository state in the lifecycle scope, and
 * onStart re-syncs the service when playback is enabled.
 */
package io.ellelio.pegel

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ellelio.pegel.service.ServiceStarter
import io.ellelio.pegel.service.handleSessionIntent
import io.ellelio.pegel.service.isFreshLaunch
import io.ellelio.pegel.ui.theme.PegelTheme
import io.ellelio.pegel.ui.theme.ThemeMode
import io.ellelio.pegel.ui.theme.ThemeSettings
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Until the flows emit, the theme follows the system with dynamic color off.
            val mode by ThemeSettings.mode(this).collectAsStateWithLifecycle(ThemeMode.SYSTEM)
            val dynamic by ThemeSettings.dynamicColor(this).collectAsStateWithLifecycle(false)
            PegelTheme(mode, dynamic) {
                PegelRoot()
            }
        }
        // Whether state was restored and the intent flags both feed the check, so the launch
        // intent is handled only when isFreshLaunch judges this a fresh start.
        if (isFreshLaunch(savedInstanceState != null, intent.flags))
            handleSessionIntent(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSessionIntent(this, intent)
    }

    override fun onStop() {
        super.onStop()
        // Flush
        lifecycleScope.launch { container.repository.flush() }
    }

    override fun onStart() {
        super.onStart()
        // The first access builds the container and blocks while the repository loads.
        // If playback is on, re-assert the service session whenever the activity starts.
        if (container.repository.settings.value.enabled) {
            ServiceStarter.sync(this, enabled = true)
        }
    }
}
