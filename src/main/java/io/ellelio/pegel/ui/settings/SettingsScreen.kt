/*
 * Builds the settings screen as one scrolling column of section cards inside a scaffold with a
 * collapsing large top bar and a snackbar host. Settings come from the repository as
 * lifecycle-aware state. Every edit goes through changeSettings, which launches a repository
 * update with a transform of the current Settings, and the screen redraws when the repository
 * emits the new value. Theme mode and dynamic colour are read separately from ThemeSettings.
 * Failures to open links or system screens all report through one shared snackbar. The row
 * composables at the end are shared layouts for the cards.
 */
package io.ellelio.pegel.ui.settings

import android.content.Context
import android.content.Intent
import android.os.PowerManager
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.Tuning
import io.ellelio.pegel.container
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.data.SoundRepository
import io.ellelio.pegel.ui.about.AboutLinks
import io.ellelio.pegel.ui.about.openUrl
import io.ellelio.pegel.ui.common.SectionCard
import io.ellelio.pegel.ui.common.SwitchRow
import io.ellelio.pegel.ui.theme.ThemeMode
import io.ellelio.pegel.ui.theme.ThemeSettings
import kotlinx.coroutines.CoroutineScope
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
  // Collecting without an initial value means the repository exposes a StateFlow. Because this is
  // a delegate, the { settings } lambdas passed below read the latest value each time they run,
  // not a copy taken when they were built.
  val settings by repository.settings.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  // These two stay as State objects because they are handed on to the appearance section. Until
  // their flows emit, they show SYSTEM and false.
  val themeMode = ThemeSettings.mode(context).collectAsStateWithLifecycle(ThemeMode.SYSTEM)
  val dynamicColor =
      ThemeSettings.dynamicColor(context).collectAsStateWithLifecycle(initialValue = false)
  // Remembered so the same host state, and any snackbar it is showing, survives recomposition.
  // Every section that reports a failure shares it.
  val snackbar = remember { SnackbarHostState() }
  // Resolved here in composition because stringResource cannot be called from click callbacks or
  // coroutines, where the failure text is needed.
  val unavailable = stringResource(R.string.open_failed)
  // Rebuilt on each recomposition from the current scope, snackbar and text. The About card calls
  // it with no arguments when a link cannot be opened.
  val showOpenFailed = OpenFailedReference(scope, snackbar, unavailable)

  // The scroll connection is attached to the Scaffold below, so scrolling the column first
  // collapses the large top bar and only then moves the content. Window insets are set to zero, so
  // only the scaffold's own padding is applied.
  val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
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
      // The third argument runs from 0 through 7 in screen order across the eight cards.
      SectionCard(stringResource(R.string.settings_sound), Icons.Rounded.Tune, 0) {
        // Each row replaces one field through copy, so every other setting keeps its current value.
        ChoiceRow(
            title = stringResource(R.string.settings_bass_cutoff),
            hint = stringResource(R.string.settings_bass_cutoff_hint),
            selected = settings.tuning.bassCutoffHz,
            options = Tuning.BASS_CUTOFFS_HZ,
            label = { hz -> stringResource(R.string.unit_hz, hz) },
            onChoose = { hz ->
              scope.changeSettings(repository) {
                // Two copies are nested. The inner one changes only bassCutoffHz inside tuning,
                // and the outer one swaps that tuning into Settings.
                it.copy(tuning = it.tuning.copy(bassCutoffHz = hz))
              }
            },
        )
        // This row and the next one offer the same MAX_GAINS_DB list, but they write to different
        // fields of tuning.
        ChoiceRow(
            title = stringResource(R.string.settings_bass_max),
            hint = null,
            selected = settings.tuning.bassMaxDb,
            options = Tuning.MAX_GAINS_DB,
            label = { db -> stringResource(R.string.unit_db, db) },
            onChoose = { db ->
              scope.changeSettings(repository) {
                it.copy(tuning = it.tuning.copy(bassMaxDb = db))
              }
            },
        )
        ChoiceRow(
            title = stringResource(R.string.settings_loudness_max),
            hint = null,
            selected = settings.tuning.loudnessMaxDb,
            options = Tuning.MAX_GAINS_DB,
            label = { db -> stringResource(R.string.unit_db, db) },
            onChoose = { db ->
              scope.changeSettings(repository) {
                it.copy(tuning = it.tuning.copy(loudnessMaxDb = db))
              }
            },
        )
        // The switch shows settings.showReverb, so it only flips after the repository has stored
        // and emitted the new value.
        SwitchRow(
            title = stringResource(R.string.settings_show_reverb),
            hint = stringResource(R.string.settings_show_reverb_hint),
            checked = settings.showReverb,
            onChange = { v -> scope.changeSettings(repository) { it.copy(showReverb = v) } },
        )
        SwitchRow(
            title = stringResource(R.string.settings_show_balance),
            hint = stringResource(R.string.settings_show_balance_hint),
            checked = settings.showBalance,
            onChange = { v -> scope.changeSettings(repository) { it.copy(showBalance = v) } },
        )
      }
      SectionCard(stringResource(R.string.settings_connection), Icons.Rounded.Cable, 1) {
        // Content is called with the section object as its receiver. A new section object is built
        // on each recomposition, and it reads settings through the lambda.
        with(ModeSectionContent(scope, repository) { settings }) { Content() }
      }
      SectionCard(
          stringResource(R.string.settings_operation),
          Icons.Rounded.PowerSettingsNew,
          2,
      ) {
        // This section gets the context, the failure text and the snackbar, so it can open system
        // screens through startIntent and report when it fails.
        with(
            SystemSectionContent(
                scope,
                repository,
                context,
                unavailable,
                { settings },
                snackbar,
            )
        ) {
          Content()
        }
      }
      SectionCard(stringResource(R.string.settings_appearance), Icons.Rounded.Palette, 3) {
        // The theme values are passed as State, not as plain values, so the section reads them
        // itself when it draws.
        with(
            AppearanceAndLanguageContent(
                scope,
                context,
                unavailable,
                themeMode,
                dynamicColor,
                snackbar,
            )
        ) {
          Content()
        }
      }
      SectionCard(stringResource(R.string.settings_backup), Icons.Rounded.Save, 4) {
        // This section gets only the scope and the snackbar, not the repository or the context.
        with(BackupSectionContent(scope, snackbar)) { Content() }
      }
      SectionCard(stringResource(R.string.settings_updates), Icons.Rounded.SystemUpdate, 5) {
        with(UpdateSectionContent(scope, unavailable, snackbar)) { Content() }
      }
      SectionCard(
          stringResource(R.string.settings_help),
          Icons.AutoMirrored.Rounded.HelpOutline,
          6,
      ) {
        // The help link only calls the callback from the caller. Navigation is left to the caller.
        with(HelpLinkContent(onOpenHelp)) { Content() }
      }
      SectionCard(stringResource(R.string.settings_about), Icons.Rounded.Info, 7) {
        // Links go through openUrl, so a device with no browser gets the snackbar instead of a
        // crash.
        val openWeb: (String) -> Unit = { url -> if (!context.openUrl(url)) showOpenFailed() }
        Text(
            stringResource(R.string.about_tagline_long),
            style = MaterialTheme.typography.bodyMedium,
        )
        LinkRow(
            title = stringResource(R.string.about_made_by, AboutLinks.AUTHOR),
            onClick = { openWeb(AboutLinks.WEBSITE_URL) },
        )
        LinkRow(
            title = stringResource(R.string.about_link_source),
            onClick = { openWeb(AboutLinks.REPO_URL) },
        )
        LinkRow(
            title = stringResource(R.string.about_link_changelog),
            onClick = { openWeb(AboutLinks.CHANGELOG_URL) },
        )
        LinkRow(
            title = stringResource(R.string.about_license, AboutLinks.LICENSE_NAME),
            onClick = { openWeb(AboutLinks.LICENSE_URL) },
        )
        LinkRow(
            title = stringResource(R.string.about_autoeq, AboutLinks.AUTOEQ_LABEL),
            onClick = { openWeb(AboutLinks.AUTOEQ_URL) },
        )
        LinkRow(
            title = stringResource(R.string.about_donate),
            onClick = { openWeb(AboutLinks.donateUrl()) },
        )
        Text(
            stringResource(R.string.about_donate_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The version text comes from BuildConfig at build time, not from the package manager at
        // run time.
        Text(
            text = stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
            modifier = Modifier.padding(vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/** Applies a settings change in the background. */
internal fun CoroutineScope.changeSettings(
    repo: SoundRepository,
    transform: (Settings) -> Settings,
) {
  // Each change runs in its own coroutine in this scope, and is cancelled if the scope ends before
  // the repository finishes.
  launch { repo.updateSettings(transform) }
}

/** Shows the brief "could not open" feedback. */
internal fun openFailed(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
  // showSnackbar suspends until the snackbar is dismissed or times out. Running it in its own
  // coroutine lets the caller return at once.
  scope.launch { snackbar.showSnackbar(text) }
}

/** Opens a system screen, degrading gracefully when it cannot be offered. */
internal fun Context.startIntent(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    failedText: String,
    intent: Intent,
) {
  // startActivity throws when no app handles the intent. Catching every Exception turns that, or
  // any other failure to start, into the snackbar message instead of a crash.
  try {
    startActivity(intent)
  } catch (e: Exception) {
    openFailed(scope, snackbar, failedText)
  }
}

/**
 * Asks the system power manager whether this app's own package is exempt from battery
 * optimisation. It is a one-time query, so a caller must ask again to see a change made in system
 * settings.
 */
internal fun isBatteryExempt(context: Context): Boolean =
    context
        .getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(context.packageName)

/** The frame duration as shown to the user, in milliseconds. */
@Composable
internal fun FrameLabel(ms: Int): String = stringResource(R.string.unit_ms, ms)

/** A row that shows the current value and opens a dropdown of the choices. */
@Composable
internal fun ChoiceRow(
    title: String,
    hint: String?,
    selected: Int,
    options: List<Int>,
    label: @Composable (Int) -> String,
    onChoose: (Int) -> Unit,
) {
  // Remembered separately for each row, so opening one dropdown leaves the others closed.
  var open by remember { mutableStateOf(false) }
  // The 48 dp minimum height keeps the whole row a full-size touch target even without a hint.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .heightIn(min = 48.dp)
              .clickable(role = Role.DropdownList) { open = true }
              .padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 gives the title and hint all the width that is left, which pushes the value label
    // to the end of the row.
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.bodyLarge)
      if (hint != null) {
        Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    Spacer(Modifier.width(12.dp))
    // The Box anchors the dropdown to the value label, so the menu opens there and not at the
    // start of the row.
    Box {
      // The label is shown even if selected is not one of the options. In that case no menu item
      // matches it.
      Text(
          label(selected),
          style = MaterialTheme.typography.labelLarge,
          color = MaterialTheme.colorScheme.primary,
      )
      DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // Each item closes the menu before calling onChoose. The label shows the new choice only
        // after the caller's update comes back as a new selected value.
        options.forEach { choice ->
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

/** A radio row selecting one mode (a session mode, a theme mode); [hintRes] may be left out. */
@Composable
internal fun <T> ModeRow(
    mode: T,
    titleRes: Int,
    hintRes: Int?,
    selected: T,
    onSelect: (T) -> Unit,
) {
  // The whole row is the selectable target with the radio-button role, and the mode counts as
  // selected when it equals selected.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .selectable(
                  selected = mode == selected,
                  role = Role.RadioButton,
                  onClick = { onSelect(mode) },
              )
              .padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // onClick is null, so the button draws the state but takes no clicks of its own. A tap
    // anywhere goes to the row, which keeps a single accessibility target.
    RadioButton(selected = mode == selected, onClick = null)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
      // Without a hint, the row is only as tall as the title plus its padding, because there is no
      // minimum height here.
      if (hintRes != null) {
        Text(
            stringResource(hintRes),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/** A clickable row with a trailing arrow. */
@Composable
internal fun LinkRow(title: String, onClick: () -> Unit) {
  // The 48 dp minimum height and the Button role make the whole row one full-size target for taps
  // and accessibility services.
  Row(
      modifier =
          Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onClick),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    // The arrow has no content description because it is decorative. The title text already names
    // the action.
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
