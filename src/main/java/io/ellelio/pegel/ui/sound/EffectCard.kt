/*
 * Compose cards for audio effect controls: effects with an on/off switch and strength, a reverb
 * preset picker, and stereo balance. Every card is stateless. It shows the values passed in and
 * reports user edits through callbacks, so the caller must store each new value and recompose with
 * it. All cards wrap their content in SectionCard. StrengthCard and ReverbCard show a muted
 * message instead of their controls when the effect is unavailable.
 */
package io.ellelio.pegel.ui.sound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.ellelio.pegel.R
import io.ellelio.pegel.audio.ReverbRoom
import io.ellelio.pegel.ui.common.SectionCard
import io.ellelio.pegel.ui.common.tabular
import kotlin.math.abs
import kotlin.math.roundToInt

/** An effect with an on/off switch and a strength slider shown in percent. */
@Composable
fun StrengthCard(
    title: String, icon: ImageVector, accent: Int, on: Boolean, strength: Float,
    available: Boolean = true, note: String? = null,
    onToggle: (Boolean) -> Unit, onStrength: (Float) -> Unit
) {
    // The switch shows as off and is disabled whenever the effect is unavailable, even if on is
    // true, so the user cannot turn on an effect that cannot run.
    SectionCard(title, icon, accent,
        trailing = {
            Switch(checked = on && available, onCheckedChange = onToggle, enabled = available)
        }) {
        if (!available) {
            Unavailable()
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The slider uses the default 0..1 range, so strength is expected as a fraction.
                // It stays visible but disabled while the effect is off, so the strength is kept
                // for when it is turned back on.
                Slider(
                    value = strength, onValueChange = onStrength,
                    modifier = Modifier.weight(1f).semantics { contentDescription = title },
                    enabled = on
                )
                // The label converts the fraction to a rounded percent, e.g. 0.456 becomes 46. The
                // minimum width keeps the slider from shifting as the digit count changes.
                Text(
                    stringResource(R.string.percent, (strength * 100).roundToInt()),
                    style = MaterialTheme.typography.labelLarge.tabular,
                    textAlign = TextAlign.End,
                    modifier = Modifier.widthIn(min = 52.dp)
                )
            }
            // The optional note shows only beside a working effect, never beside the unavailable
            // message.
            if (note != null) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun Unavailable(text: String = stringResource(R.string.effect_unavailable)) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun ReverbCard(
    icon: ImageVector, accent: Int, room: ReverbRoom, available: Boolean,
    onRoom: (ReverbRoom) -> Unit
) {
    val cardTitle = stringResource(R.string.card_reverb)
    SectionCard(cardTitle, icon, accent) {
        if (!available) {
            Unavailable(stringResource(R.string.reverb_global_hint))
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per enum entry, in declaration order. Exactly one chip is
                // selected, the one equal to room, and a click only reports the option, so the
                // highlight moves only after the caller passes the new room back.
                for (option in ReverbRoom.entries) {
                    FilterChip(
                        selected = room == option,
                        onClick = { onRoom(option) },
                        label = { Text(reverbLabel(option)) }
                    )
                }
            }
        }
    }
}

@Composable
fun reverbLabel(room: ReverbRoom): String = stringResource(
    when (room) {
        ReverbRoom.NONE -> R.string.reverb_none
        ReverbRoom.SMALL_ROOM -> R.string.reverb_small_room
        ReverbRoom.MEDIUM_ROOM -> R.string.reverb_medium_room
        ReverbRoom.LARGE_ROOM -> R.string.reverb_large_room
        ReverbRoom.MEDIUM_HALL -> R.string.reverb_medium_hall
        ReverbRoom.LARGE_HALL -> R.string.reverb_large_hall
        ReverbRoom.PLATE -> R.string.reverb_plate
    }
)

@Composable
fun BalanceCard(icon: ImageVector, accent: Int, balance: Float, onBalance: (Float) -> Unit) {
    val cardTitle = stringResource(R.string.card_balance)
    // The reset button appears only while the balance is off-center and sets it straight back to
    // 0.
    SectionCard(cardTitle, icon, accent,
        trailing = {
            if (balance != 0f) TextButton(onClick = { onBalance(0f) }) { Text(stringResource(R.string.balance_center)) }
        }) {
        // Snaps near-center values to 0 and the rest to steps of 0.05.
        Slider(
            value = balance, onValueChange = { v ->
                onBalance(if (abs(v) < 0.04f) 0f else (v * 20).roundToInt() / 20f)
            },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = cardTitle },
            valueRange = -1f..1f
        )
        // Only the side opposite the pan is attenuated: balance 0.3 gives left 70 and right 100,
        // and balance -0.25 gives left 100 and right 75.
        val left = ((1f - balance.coerceAtLeast(0f)) * 100).roundToInt()
        val right = ((1f + balance.coerceAtMost(0f)) * 100).roundToInt()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.balance_left, left), style = MaterialTheme.typography.labelLarge.tabular)
            // The center label needs an exact 0, which the slider's snapping makes reachable.
            if (balance == 0f) {
                Text(
                    stringResource(R.string.balance_center), style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(stringResource(R.string.balance_right, right), style = MaterialTheme.typography.labelLarge.tabular)
        }
    }
}
