package io.ellelio.pegel.audio

import kotlin.math.abs

/**
 * Glatte Kurve durch die Gain-Punkte, gleichmäßig in `samples` Werte abgetastet.
 *
 * Monotones kubisches Hermite (Fritsch-Carlson): durch jeden Punkt exakt und
 * ohne Überschwinger zwischen zwei Punkten, die selbst monoton ankommen. Die
 * Slope-Limiter bewahren Monotonie, aber nicht den Wertebereich eines
 * Intervalls, daher wird jeder Wert am Ende auf den Bereich seiner beiden
 * Anpunkte geklemmt.
 */
fun curveSamples(gainsDb: List<Float>, samples: Int): List<Float> {
    // Weniger als zwei Samples ergeben keine Kurve.
    require(samples >= 2) { "a curve needs at least two samples" }
    val n = gainsDb.size
    // No points give a flat zero line, and a single point gives a constant line at its value.
    if (n == 0) return List(samples) { 0f }
    if (n == 1) return List(samples) { gainsDb[0] }

    val last = n - 1
    val secants = FloatArray(last) { gainsDb[it + 1] - gainsDb[it] }
    // Endpunkte übernehmen die Steigung ihrer angrenzenden Sekante.
    // Innere Slopes sind der Mittelwert der beiden angrenzenden Sekanten.
    val slopes = FloatArray(n).also {
        it[0] = secants[0]
        it[last] = secants[last - 1]
        for (i in 1 until last) it[i] = (secants[i - 1] + secants[i]) / 2f
    }
    // Fritsch-Carlson-Limiter: flache Intervalle bleiben flach, Slopes werden
    // auf das Dreifache der Sekante begrenzt und bei Gegenrichtung auf null gesetzt.
    for (i in 0 until last) {
        val s = secants[i]
        if (s == 0f) {
            slopes[i] = 0f
            slopes[i + 1] = 0f
        } else {
            val limit = 3f * abs(s)
            if (abs(slopes[i]) > limit) slopes[i] = if (slopes[i] > 0f) limit else -limit
            if (abs(slopes[i + 1]) > limit) slopes[i + 1] = if (slopes[i + 1] > 0f) limit else -limit
            // After the cap, a slope pointing against the secant is zeroed, so the segment cannot
            // turn back between its two points.
            if (slopes[i] * s < 0f) slopes[i] = 0f
            if (slopes[i + 1] * s < 0f) slopes[i + 1] = 0f
        }
    }
    return List(samples) { j ->
        // Samples sind gleichmäßig über die Segmente verteilt.
        val x = j.toFloat() * last / (samples - 1)
        // The last sample has x equal to last, so the index is held at last - 1 with t = 1, and i
        // + 1 stays in range.
        val i = minOf(x.toInt(), last - 1)
        val t = x - i
        val t2 = t * t
        val t3 = t2 * t
        val y = (2 * t3 - 3 * t2 + 1) * gainsDb[i] +
            (t3 - 2 * t2 + t) * slopes[i] +
            (-2 * t3 + 3 * t2) * gainsDb[i + 1] +
            (t3 - t2) * slopes[i + 1]
        // Clamping also fixes float rounding at t = 0 and t = 1.
        y.coerceIn(minOf(gainsDb[i], gainsDb[i + 1]), maxOf(gainsDb[i], gainsDb[i + 1]))
    }
}
