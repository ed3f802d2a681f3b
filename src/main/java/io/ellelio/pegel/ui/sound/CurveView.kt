package io.ellelio.pegel.ui.sound

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import io.ellelio.pegel.audio.GAIN_LIMIT_DB
import io.ellelio.pegel.audio.curveSamples
import io.ellelio.pegel.ui.theme.Motion
import io.ellelio.pegel.ui.theme.rememberReducedMotion

private const val SAMPLES = 96

/**
 * Draws a per-band gain list as a curve around a 0 dB centreline, with a light fill
 * between the curve and the centreline. Each gain is animated on its own, or snaps
 * when reduced motion is on.
 */
@Composable
fun CurveView(
    gainsDb: List<Float>,
    active: Boolean,
    inset: Float,
    modifier: Modifier = Modifier,
) {
    val reducedMotion = rememberReducedMotion()

    // animateFloatAsState is keyed by call position, so each band keeps its own animation only
    // while the list length stays the same.
    val animated = gainsDb.map {
        val spec: FiniteAnimationSpec<Float> = if (reducedMotion) snap() else Motion.effects()
        animateFloatAsState(it, spec, label = "gain").value
    }

    val line = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val grid = MaterialTheme.colorScheme.outlineVariant

    // Purely decorative, so it is hidden from accessibility services.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        val xStart = size.width * inset
        val span = size.width - 2 * xStart
        val midY = size.height / 2f
        // Fit ±12 dB with headroom, so a maxed-out band can still visibly bend.
        val halfRange = size.height / 2f - 4.dp.toPx()
        // Pixels per dB: height 100 px with 4 dp = 8 px gives halfRange 42, so 3.5 px per dB.
        val pxPerDb = halfRange / GAIN_LIMIT_DB

        // 0 dB centreline.
        drawLine(grid, Offset(0f, midY), Offset(size.width, midY), strokeWidth = 1.dp.toPx())

        // Sample 0 maps to xStart and the last to xStart + span; e.g. width 200, inset 0.1 gives
        // 20 to 180.
        fun x(i: Int): Float = xStart + span * i / (SAMPLES - 1)
        // Canvas y grows downward, so positive gain is subtracted to draw above the centreline.
        fun y(db: Float): Float = midY - db * pxPerDb

        val points = curveSamples(animated, SAMPLES)

        // Extend a step so the curve reaches both edges instead of floating inside the axis.
        val curve = Path().apply {
            moveTo(0f, y(points.first()))
            points.forEachIndexed { i, db -> lineTo(x(i), y(db)) }
            lineTo(size.width, y(points.last()))
        }

        // Fill between the curve and the centreline.
        val fill = Path().apply {
            addPath(curve)
            lineTo(size.width, midY)
            lineTo(0f, midY)
            close()
        }
        drawPath(fill, line.copy(alpha = 0.16f))
        drawPath(curve, line, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
    }
}
