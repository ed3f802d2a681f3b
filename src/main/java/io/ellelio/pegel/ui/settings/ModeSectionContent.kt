/*
 * Renders three session mode rows and a frame duration picker in the caller's column. Every choice
 * is saved by copying the current Settings with one field replaced and passing the copy to
 * changeSettings on the given scope and repo. The settings lambda is read during composition, so
 * the rows show whatever it returns at that point.
 */
package io.ellelio.pegel.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.data.SoundRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Session mode selection plus the frame duration setting.
 */
internal class ModeSectionContent(
    private val scope: CoroutineScope,
    private val repo: SoundRepository,
    private val settings: () -> Settings,
) {
    /**
     * Content is an extension on ColumnScope, so it must be called inside a Column, and its rows
     * stack in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Each row gets the stored mode as selected, and its callback copies only the mode field,
        // keeping the other settings as they were.
        ModeRow(
            mode = SessionMode.AUTO,
            titleRes = R.string.settings_mode_auto,
            hintRes = R.string.settings_mode_auto_hint,
            selected = settings().mode,
        ) { mode -> scope.changeSettings(repo) { s -> s.copy(mode = mode) } }
        ModeRow(
            mode = SessionMode.GLOBAL_ONLY,
            titleRes = R.string.settings_mode_global,
            hintRes = R.string.settings_mode_global_hint,
            selected = settings().mode,
        ) { mode -> scope.changeSettings(repo) { s -> s.copy(mode = mode) } }
        ModeRow(
            mode = SessionMode.PLAYERS_ONLY,
            titleRes = R.string.settings_mode_players,
            hintRes = R.string.settings_mode_players_hint,
            selected = settings().mode,
        ) { mode -> scope.changeSettings(repo) { s -> s.copy(mode = mode) } }

        // The options are the presets plus the stored value, then duplicates removed and sorted. A
        // stored value that is not a preset still appears in its sorted place and shows as
        // selected, while a stored preset is not listed twice.
        ChoiceRow(
            title = stringResource(R.string.settings_frame),
            hint = stringResource(R.string.settings_frame_hint),
            selected = settings().frameDurationMs,
            options = (FRAME_CHOICES_MS + settings().frameDurationMs).distinct().sorted(),
            label = { ms -> FrameLabel(ms) },
        ) { ms -> scope.changeSettings(repo) { s -> s.copy(frameDurationMs = ms) } }
    }
}
