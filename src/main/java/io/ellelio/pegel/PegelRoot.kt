package io.ellelio.pegel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import io.ellelio.pegel.ui.profiles.ProfilesScreen
import io.ellelio.pegel.ui.settings.SettingsScreen
import io.ellelio.pegel.ui.sound.SoundScreen

private const val HELP_ROUTE = "help"

/** The help topics, title and text, in reading order. */
private val HELP_TOPICS = listOf(
    R.string.help_how_title to R.string.help_how_text,
    R.string.help_players_title to R.string.help_players_text,
    R.string.help_bluetooth_title to R.string.help_bluetooth_text,
    R.string.help_suggest_title to R.string.help_suggest_text,
    R.string.help_distortion_title to R.string.help_distortion_text,
    R.string.help_nothing_title to R.string.help_nothing_text,
    R.string.help_stops_title to R.string.help_stops_text,
    R.string.help_stuck_title to R.string.help_stuck_text,
    R.string.help_samsung_title to R.string.help_samsung_text,
    R.string.help_unsupported_title to R.string.help_unsupported_text,
)

/** The top-level screens in a navigation bar, and the help screen that Settings opens. */
@Composable
fun PegelRoot() {
    val nav = rememberNavController()
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // The screens draw their own top bars, so only the navigation bar's height is padded here.
    Scaffold(
        bottomBar = {
            if (route != HELP_ROUTE) {
                NavigationBar {
                    Destination.entries.forEach { destination ->
                        NavigationBarItem(
                            selected = route == destination.route,
                            onClick = { nav.open(destination.route) },
                            icon = { Icon(destination.icon, contentDescription = null) },
                            label = { Text(stringResource(destination.label)) },
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        NavHost(nav, startDestination = Destination.SOUND.route, modifier = Modifier.padding(padding)) {
            composable(Destination.SOUND.route) { SoundScreen(onOpenProfiles = { nav.open(Destination.PROFILES.route) }) }
            composable(Destination.PROFILES.route) { ProfilesScreen() }
            composable(Destination.SETTINGS.route) { SettingsScreen(onOpenHelp = { nav.navigate(HELP_ROUTE) }) }
            composable(HELP_ROUTE) { HelpScreen(onBack = { nav.popBackStack() }) }
        }
    }
}

/** Switches to a top-level screen, keeping one copy of each on the back stack. */
private fun NavHostController.open(route: String) = navigate(route) {
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HelpScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.help_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.nav_back))
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HELP_TOPICS.forEach { (title, text) ->
                Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(text), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
