package io.ellelio.pegel.ui.settings

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings as AndroidSettings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.container
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.ui.common.SectionCard
import io.ellelio.pegel.ui.common.ToggleRow
import io.ellelio.pegel.ui.theme.ThemeMode
import io.ellelio.pegel.ui.theme.ThemeSettings
import kotlinx.coroutines.launch

/** Preset choices for the frame duration. */
val FRAME_CHOICES_MS = listOf(10, 20, 50, 100, 250, 500, 1000)

/**
 * Settings screen.
 *
 * @param onOpenHelp opens the help/user guide.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsScreen(onOpenHelp: () -> Unit) {
  val context = LocalContext.current
  val container = context.container
  val repository = container.repository
  val settings by repository.settings.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  // SYSTEM and false stand in until the stored theme values are first emitted, so the screen can
  // draw before they load.
  val themeMode by ThemeSettings.mode(context).collectAsStateWithLifecycle(ThemeMode.SYSTEM)
  val dynamicColor by
      ThemeSettings.dynamicColor(context).collectAsStateWithLifecycle(initialValue = false)
  val snackbar = remember { SnackbarHostState() }
  // The text is resolved here because stringResource can only run during composition, not inside
  // the snackbar coroutine.
  val unavailable = stringResource(R.string.open_failed)

  // Applies a settings change in the background.
  fun change(transform: (Settings) -> Settings) {
    // Each change runs in its own coroutine tied to this screen, and is cancelled if the screen
    // leaves composition before the repository finishes.
    scope.launch { repository.updateSettings(transform) }
  }

  // Shows the brief "could not open" feedback.
  fun openFailed() {
    scope.launch { snackbar.showSnackbar(unavailable) }
  }

  // Opens a system screen, degrading gracefully when it cannot be offered.
  fun start(intent: Intent) {
    // startActivity throws when no activity can handle the intent, or when the platform refuses
    // it. That becomes a snackbar instead of a crash.
    try {
      context.startActivity(intent)
    } catch (e: Exception) {
      openFailed()
    }
  }

  // Wired through nestedScroll below, this collapses the large title as the column scrolls and
  // restores it only at the top.
  val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
  // With zero content insets, the padding passed to the content covers only the top bar.
  Scaffold(
      modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
      topBar = {
        LargeFlexibleTopAppBar(
            title = {
              Text(
                  stringResource(R.string.settings_title),
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
              )
            },
            scrollBehavior = scroll,
        )
      },
      snackbarHost = { SnackbarHost(snackbar) },
      contentWindowInsets = WindowInsets(0, 0, 0, 0),
  ) { padding ->
    // Scrolling is unconditional so enlarged fonts can always reach the bottom;
    // the bottom padding keeps the last card clear of the screen edge.
    Column(
        modifier =
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      SectionCard(stringResource(R.string.settings_sound), Icons.Rounded.Tune, 0) {
        ChoiceRow(
            title = stringResource(R.string.settings_frame),
            subtitle = stringResource(R.string.settings_frame_hint),
            value = settings.frameMs,
            choices = FRAME_CHOICES_MS,
            label = { ms ->
              when {
                // Values below 1000 are shown in milliseconds, the rest in whole seconds by
                // integer division: 250 shows as 250 ms, 1000 as 1 s.
                ms < 1000 -> stringResource(R.string.unit_ms, ms)
                else -> stringResource(R.string.unit_s, ms / 1000)
              }
            },
            onChoose = { ms -> change { it.copy(frameMs = ms) } },
        )
      }
      SectionCard(stringResource(R.string.settings_connection), Icons.Rounded.Cable, 1) {
        ModeRow(
            mode = SessionMode.REMOTE,
            titleRes = R.string.settings_mode_remote,
            hintRes = R.string.settings_mode_remote_hint,
            current = settings.mode,
            onSelect = { m -> change { it.copy(mode = m) } },
        )
        ModeRow(
            mode = SessionMode.LOCAL_WIFI,
            titleRes = R.string.settings_mode_wifi,
            hintRes = R.string.settings_mode_wifi_hint,
            current = settings.mode,
            onSelect = { m -> change { it.copy(mode = m) } },
        )
        ModeRow(
            mode = SessionMode.LOCAL_HOTSPOT,
            titleRes = R.string.settings_mode_hotspot,
            hintRes = R.string.settings_mode_hotspot_hint,
            current = settings.mode,
            onSelect = { m -> change { it.copy(mode = m) } },
        )
      }
      SectionCard(
          stringResource(R.string.settings_operation),
          Icons.Rounded.PowerSettingsNew,
          2,
      ) {
        ToggleRow(
            title = stringResource(R.string.settings_stay_awake),
            checked = settings.stayAwake,
            onChange = { v -> change { it.copy(stayAwake = v) } },
        )
        ToggleRow(
            title = stringResource(R.string.settings_keep_running),
            checked = settings.keepRunning,
            onChange = { v -> change { it.copy(keepRunning = v) } },
        )
        // This is read once when the card first composes and is not re-read while the screen stays
        // on display. Granting the exemption in the system dialog therefore leaves the hint
        // visible until the screen is composed again.
        val exemption = remember { isBatteryExempt(context) }
        if (!exemption) {
          Text(
              text = stringResource(R.string.settings_battery),
              style = MaterialTheme.typography.bodyMedium,
          )
          TextButton(
              onClick = {
                start(
                    Intent(AndroidSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                      // The exemption request needs a package: URI naming this app to know which
                      // app to ask about.
                      data = "package:${context.packageName}".toUri()
                    }
                )
              }
          ) {
            Text(stringResource(R.string.settings_battery_action))
          }
        }
        ToggleRow(
            title = stringResource(R.string.settings_start_boot),
            subtitle = stringResource(R.string.settings_start_boot_hint),
            checked = settings.startOnBoot,
            onChange = { v -> change { it.copy(startOnBoot = v) } },
        )
        // This opens the system settings root, not a page for this app.
        TextButton(onClick = { start(Intent(AndroidSettings.ACTION_SETTINGS)) }) {
          Text(stringResource(R.string.settings_autostart_action))
        }
      }
      SectionCard(stringResource(R.string.settings_appearance), Icons.Rounded.Palette, 3) {
        // The theme is offered by ordinal because ChoiceRow works on Ints. Each ordinal maps back
        // through ThemeMode.entries, so reordering the enum reorders the menu but still stores the
        // right mode.
        ChoiceRow(
            title = stringResource(R.string.settings_theme),
            subtitle = null,
            value = themeMode.ordinal,
            choices = ThemeMode.entries.map { it.ordinal },
            label = { index ->
              when (ThemeMode.entries[index]) {
                ThemeMode.SYSTEM -> stringResource(R.string.settings_theme_system)
                ThemeMode.LIGHT -> stringResource(R.string.settings_theme_light)
                ThemeMode.DARK -> stringResource(R.string.settings_theme_dark)
              }
            },
            onChoose = { index ->
              scope.launch { ThemeSettings.setMode(context, ThemeMode.entries[index]) }
            },
        )
        ToggleRow(
            title = stringResource(R.string.settings_dynamic_color),
            subtitle = stringResource(R.string.settings_dynamic_color_hint),
            checked = dynamicColor,
            onChange = { v -> scope.launch { ThemeSettings.setDynamicColor(context, v) } },
        )
        TextButton(
            onClick = {
              start(
                  Intent(AndroidSettings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    // This extra selects which app's notification settings open.
                    putExtra(AndroidSettings.EXTRA_APP_PACKAGE, context.packageName)
                  }
              )
            }
        ) {
          Text(stringResource(R.string.settings_notification_channel_action))
        }
      }
      SectionCard(stringResource(R.string.settings_backup), Icons.Rounded.Save, 4) {
        Text(
            stringResource(R.string.settings_backup_hint),
            style = MaterialTheme.typography.bodyMedium,
        )
      }
      SectionCard(stringResource(R.string.settings_updates), Icons.Rounded.SystemUpdate, 5) {
        Text(
            stringResource(R.string.settings_updates_hint),
            style = MaterialTheme.typography.bodyMedium,
        )
      }
      SectionCard(
          stringResource(R.string.settings_help),
          Icons.AutoMirrored.Rounded.HelpOutline,
          6,
      ) {
        LinkRow(title = stringResource(R.string.settings_help), onClick = onOpenHelp)
      }
      SectionCard(stringResource(R.string.settings_about), Icons.Rounded.Info, 7) {
        val licenseLink = stringResource(R.string.settings_license_link)
        val privacyLink = stringResource(R.string.settings_privacy_link)
        val githubLink = stringResource(R.string.settings_github_link)
        val securityLink = stringResource(R.string.settings_report_vulnerability_link)

        // Links go through start, so a device with no browser gets the snackbar instead of a
        // crash.
        val openWeb: (String) -> Unit = { url -> start(Intent(Intent.ACTION_VIEW, url.toUri())) }
        LinkRow(title = stringResource(R.string.settings_license), onClick = { openWeb(licenseLink) })
        LinkRow(title = stringResource(R.string.settings_privacy), onClick = { openWeb(privacyLink) })
        LinkRow(title = stringResource(R.string.settings_github), onClick = { openWeb(githubLink) })
        LinkRow(
            title = stringResource(R.string.settings_report_vulnerability),
            onClick = { openWeb(securityLink) },
        )
        // The version comes from the build, so it matches the installed package.
        Text(
            text = stringResource(R.string.settings_version, BuildConfig.VERSION_NAME),
            modifier = Modifier.padding(vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/**
 * This returns true once the user has exempted this app from battery optimizations.
 */
private fun isBatteryExempt(context: Context): Boolean =
    context
        .getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(context.packageName)

/** A row that shows the current value and opens a dropdown of the choices. */
@Composable
private fun ChoiceRow(
    title: String,
    subtitle: String?,
    value: Int,
    choices: List<Int>,
    label: @Composable (Int) -> String,
    onChoose: (Int) -> Unit,
) {
  // Menu visibility is local to each row, so only one row's menu opens per tap.
  var open by remember { mutableStateOf(false) }
  // The 48 dp minimum height keeps the whole row a full-size touch target even without a subtitle.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .heightIn(min = 48.dp)
              .clickable(role = Role.DropdownList) { open = true }
              .padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.bodyLarge)
      if (subtitle != null) {
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    Spacer(Modifier.width(12.dp))
    Box {
      Text(
          label(value),
          style = MaterialTheme.typography.labelLarge,
          color = MaterialTheme.colorScheme.primary,
      )
      // The menu sits in the same Box as the value text, so it anchors next to the value rather
      // than at the row's start.
      DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        choices.forEach { choice ->
          DropdownMenuItem(
              text = { Text(label(choice)) },
              onClick = {
                open = false
                onChoose(choice)
              },
          )
        }
      }
    }
  }
}

/** A radio row selecting one session mode. */
@Composable
private fun ModeRow(
    mode: SessionMode,
    titleRes: Int,
    hintRes: Int,
    current: SessionMode,
    onSelect: (SessionMode) -> Unit,
) {
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .selectable(
                  selected = mode == current,
                  role = Role.RadioButton,
                  onClick = { onSelect(mode) },
              )
              .padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // onClick is null so the whole row's selectable handles the tap and is announced as a single
    // radio item. A second handler on the button would split the touch target.
    RadioButton(selected = mode == current, onClick = null)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
      Text(
          stringResource(hintRes),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/** A clickable row with a trailing arrow. */
@Composable
private fun LinkRow(title: String, onClick: () -> Unit) {
  // The 48 dp minimum height keeps each link a full-size touch target.
  Row(
      modifier =
          Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onClick),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    // The arrow is decorative, since the row's title already describes the action.
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
