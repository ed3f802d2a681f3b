/*
 * Draws the equalizer card: an on/off switch, a curve of the current gains, one vertical slider
 * per band and a row for choosing, saving or resetting a preset. All values come in through
 * SoundState and every change leaves through the callbacks, so the card keeps no state of its own
 * apart from each slider's remembered callback. Each slider turns a finger's height into a gain on
 * a linear scale from +GAIN_LIMIT_DB at the top to -GAIN_LIMIT_DB at the bottom, passes it through
 * SoundState.snapGain, and reports the same range to accessibility services. presetLabel picks the
 * name shown on the preset button.
 */
package io.ellelio.pegel.ui.sound

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.BAND_CENTERS_HZ
import io.ellelio.pegel.audio.GAIN_LIMIT_DB
import io.ellelio.pegel.audio.Preset
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.ui.common.SectionCard
import io.ellelio.pegel.ui.common.tabular
import kotlin.math.abs

/** The narrowest a band column may get. */
private val MIN_SLOT = 28.dp

/**
 * Fixed track height. The pointer maths reads the measured height at the time of the event, so
 * changing this needs no other edits.
 */
private val SLIDER_HEIGHT = 176.dp
/**
 * Used both for drawing and for the half-thumb margin in the touch mapping, so the thumb centre
 * and the finger line up.
 */
private val THUMB_HEIGHT = 14.dp

@Composable
fun EqCard(
    state: SoundState,
    presets: List<Preset>,
    accent: Int,
    onToggle: (Boolean) -> Unit,
    onGain: (Int, Float) -> Unit,
    onOpenPresets: () -> Unit,
    onSavePreset: () -> Unit,
    onReset: () -> Unit,
) {
    SectionCard(
        stringResource(R.string.card_equalizer),
        Icons.Rounded.Equalizer,
        accent,
        trailing = { Switch(checked = state.eqOn, onCheckedChange = onToggle) },
    ) {
        // The curve's samples start and end at the outer band centres, half a column in.
        CurveView(state.gainsDb, state.eqOn, inset = 0.5f / BAND_CENTERS_HZ.size, Modifier.fillMaxWidth().height(72.dp))
        // One slider per band, sharing the available width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Splits the width evenly but never below MIN_SLOT. For example, 300dp shared by 10
            // bands gives 30dp each, while 12 bands would give 25dp, which is raised to 28dp.
            val column = (maxWidth / BAND_CENTERS_HZ.size).coerceAtLeast(MIN_SLOT)
            Row {
                // Indexes gainsDb by band position, so gainsDb must have at least as many entries
                // as BAND_CENTERS_HZ.
                BAND_CENTERS_HZ.forEachIndexed { index, band ->
                    BandColumn(column, band, state.gainsDb[index], state.eqOn) { onGain(index, it) }
                }
            }
        }

        // A null result means the gains match no known preset id, and that case drives both the
        // button label and which trailing action is shown.
        val active = presets.firstOrNull { it.id == state.presetId }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledTonalButton(
                onOpenPresets,
                modifier = Modifier.weight(1f)
            ) {
                // Shows the matched preset's name, or the custom label when none matches.
                Text(
                    if (active != null) presetLabel(active) else stringResource(R.string.eq_preset_custom),
                    maxLines = 1
                )
            }
            when {
                // Saving is offered only for unmatched gains. A matched preset other than "flat"
                // offers Reset instead, and "flat" shows no second button.
                active == null -> TextButton(onSavePreset) { Text(stringResource(R.string.eq_save_preset)) }
                active.id != "flat" -> TextButton(onReset) {
                    Text(stringResource(R.string.eq_reset))
                }
            }
        }
    }
}

/** One band: its gain above the slider, its frequency below. */
@Composable
private fun BandColumn(
    width: Dp, band: Float, gain: Float, enabled: Boolean, onChange: (Float) -> Unit,
) {
    Column(
        Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            gainLabel(gain),
            style = MaterialTheme.typography.labelSmall.tabular,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        // The band label is passed twice: once as the slider's spoken name and once as the visible
        // text below it.
        VerticalGainSlider(
            gain, enabled, bandLabel(band), onChange,
            Modifier
                .width(width)
                .height(SLIDER_HEIGHT)
        )
        Text(
            bandLabel(band),
            style = MaterialTheme.typography.labelSmall.tabular,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Zero sits in the middle, so positive and negative are told apart without reading a number.
 *
 * This is a slider: it reports its range and its position and lets assistive technologies adjust
 * it. When disabled it is marked as such and ignores touches.
 */
@Composable
private fun VerticalGainSlider(
    gain: Float,
    enabled: Boolean,
    label: String,
    onChange: (Float) -> Unit,
    modifier: Modifier,
) {
    // The pointer handlers are installed once, but a recomposition must not leave them pulling a
    // callback from an earlier composition.
    val current = rememberUpdatedState(onChange)
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val fill = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // Thumb and fill share a colour and both fall back to the outline colour when the equalizer is
    // off.
    val thumb = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val description = stringResource(R.string.eq_band_description, label)
    val state = stringResource(R.string.eq_gain_state, gainLabel(gain))
    val semantics = modifier.semantics {
        contentDescription = description
        stateDescription = state
        // Reports the current gain within the same symmetric range the touch mapping produces.
        progressBarRangeInfo = ProgressBarRangeInfo(gain, -GAIN_LIMIT_DB..GAIN_LIMIT_DB, 47)
        // An assistive technology's requested value goes straight to the latest callback and is
        // accepted. A disabled slider exposes no adjust action.
        if (enabled) setProgress { value -> current.value(value); true } else disabled()
    }
    // When disabled, both handlers are left out entirely. Because the key is Unit, the handlers
    // never restart for a new gain and instead read the newest callback through current.
    val pointer = if (enabled) Modifier
        .pointerInput(Unit) {
            // Half a thumb is trimmed from each end, matching the drawn track.
            val gap = THUMB_HEIGHT.toPx() / 2

            // The gain under a finger at height y, snapped to the step grid.
            fun at(y: Float): Float {
                val height = size.height.toFloat()
                // The y value is normalised over the trimmed span and flipped so the top is 1.
                // Touches outside the track clamp to the ends. For example, with a height of 200px
                // and a gap of 7px, y=7 gives 1, y=100 gives 0.5 and y=193 gives 0.
                val fraction = 1f - ((y - gap) / (height - 2 * gap)).coerceIn(0f, 1f)
                // The fraction is mapped onto the full range: 1 gives +GAIN_LIMIT_DB, 0.5 gives 0
                // and 0 gives -GAIN_LIMIT_DB.
                return SoundState.snapGain(fraction * 2 * GAIN_LIMIT_DB - GAIN_LIMIT_DB)
            }

            // The press and every finger move follow the finger directly.
            detectVerticalDragGestures(
                onDragStart = { current.value(at(it.y)) },
                onVerticalDrag = { change, _ ->
                    change.consume()
                    current.value(at(change.position.y))
                }
            )
        }
        .pointerInput(Unit) {
            // The tap detector lives in its own pointerInput block because each detector suspends
            // for the life of its block. This copy of at() must be kept identical to the one
            // above.
            val gap = THUMB_HEIGHT.toPx() / 2
            // A tap lands exactly where a drag would.
            detectTapGestures {
                val height = size.height.toFloat()
                val fraction = 1f - ((it.y - gap) / (height - 2 * gap)).coerceIn(0f, 1f)
                current.value(SoundState.snapGain(fraction * 2 * GAIN_LIMIT_DB - GAIN_LIMIT_DB))
            }
        }
    else Modifier

    // Semantics are applied before the pointer modifier, so the slider stays described to
    // assistive technologies even when disabled.
    Canvas(semantics.then(pointer)) {
        val thumbPx = THUMB_HEIGHT.toPx()
        // Half a thumb of room at each end keeps the thumb inside the canvas.
        val gap = thumbPx / 2
        // The usable track length between the two half-thumb margins.
        val span = size.height - 2 * gap

        // The track stroke width. The fill, the zero tick and the thumb width are all derived from
        // it.
        val stroke = 8.dp.toPx()
        val cx = size.width / 2
        drawRoundRect(
            track,
            Offset(cx - stroke / 2, gap),
            Size(stroke, span),
            CornerRadius(stroke / 2)
        )

        // The fill grows up from the centre for a boost and down for a cut; the tick marks zero.
        val zero = gap + span / 2
        // This is the inverse of the touch mapping. +GAIN_LIMIT_DB lands at gap, 0 lands at zero
        // and -GAIN_LIMIT_DB lands at gap + span.
        val base = gap + (1f - (gain + GAIN_LIMIT_DB) / (2 * GAIN_LIMIT_DB)) * span
        // The fill starts at whichever of zero or base is higher on screen and spans the distance
        // between them, so a gain of 0 draws an empty bar.
        drawRoundRect(
            fill,
            Offset(cx - stroke / 2, minOf(zero, base)),
            Size(stroke, abs(base - zero)),
            CornerRadius(stroke / 2)
        )
        // The zero tick is three strokes wide and is drawn after the fill, so it stays visible
        // across a filled bar.
        drawLine(track, Offset(cx - stroke * 1.5f, zero), Offset(cx + stroke * 1.5f, zero), 2.dp.toPx())

        // The thumb is at most 26dp wide and always at least one stroke narrower than the canvas.
        // For example, a 28dp column gives a 20dp thumb.
        val tw = minOf(size.width - stroke, 26.dp.toPx())
        // Drawn last so it covers the track and fill, and centred on base.
        drawRoundRect(
            thumb, Offset(cx - tw / 2, base - thumbPx / 2), Size(tw, thumbPx), CornerRadius(thumbPx / 2)
        )
    }
}

/** Built-in presets show a translated name; user presets show their own. */
@Composable
fun presetLabel(preset: Preset): String = if (!preset.builtIn) preset.name else when (preset.id) {
    "flat" -> stringResource(R.string.preset_flat)
    "bass" -> stringResource(R.string.preset_bass)
    "treble" -> stringResource(R.string.preset_treble)
    "vshape" -> stringResource(R.string.preset_vshape)
    "vocal" -> stringResource(R.string.preset_vocal)
    "classical" -> stringResource(R.string.preset_classical)
    "gaming" -> stringResource(R.string.preset_gaming)
    "speech" -> stringResource(R.string.preset_speech)
    "pop" -> stringResource(R.string.preset_pop)
    "rock" -> stringResource(R.string.preset_rock)
    "jazz" -> stringResource(R.string.preset_jazz)
    "hiphop" -> stringResource(R.string.preset_hiphop)
    "techno" -> stringResource(R.string.preset_techno)
    "acoustic" -> stringResource(R.string.preset_acoustic)
    "night" -> stringResource(R.string.preset_night)
    "movie" -> stringResource(R.string.preset_movie)
    "electronic" -> stringResource(R.string.preset_electronic)
    "metal" -> stringResource(R.string.preset_metal)
    "house" -> stringResource(R.string.preset_house)
    "dnb" -> stringResource(R.string.preset_dnb)
    "lounge" -> stringResource(R.string.preset_lounge)
    "rnb" -> stringResource(R.string.preset_rnb)
    // Unknown built-in ids fall back to the stored name.
    else -> preset.name
}
