package io.ellelio.pegel.audio

import kotlin.math.roundToInt

/**
 * How far the bass and loudness corrections are allowed to go: the bass shelf
 * has a [bassCutoffHz] (where the shelf ends) and a [bassMaxDb] (the boost
 * ceiling); [loudnessMaxDb] caps the loudness boost.
 */
data class Tuning(
    val bassCutoffHz: Int = 80,
    val bassMaxDb: Int = 15,
    val loudnessMaxDb: Int = 20,
) {
    /**
     * Snap the stored values onto the dropdown grids and clamp into range.
     */
    fun normalized(): Tuning {
        // Rounds to the nearest step, with halves going up, then clamps into range. For example,
        // 84 with step 10 becomes 80, 85 becomes 90, and 0 with step 5 clamps to 5.
        fun snap(v: Int, step: Int, min: Int, max: Int) =
            ((v.toFloat() / step).roundToInt() * step).coerceIn(min, max)
        return Tuning(
            snap(bassCutoffHz, 10, 10, 150),
            snap(bassMaxDb, 5, 5, 30),
            snap(loudnessMaxDb, 5, 5, 30),
        )
    }

    /**
     * These grids cover the same values normalized() can produce.
     */
    companion object {
        /** Bass-shelf crossover, 10 Hz grid. */
        val BASS_CUTOFFS_HZ: List<Int> = (10..150 step 10).toList()

        /** Bass / loudness ceilings, 5 dB grid. */
        val MAX_GAINS_DB: List<Int> = (5..30 step 5).toList()
    }
}
