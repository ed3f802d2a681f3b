package io.ellelio.pegel.audio

import kotlin.math.roundToInt

/** Complete sound configuration. */
data class SoundState(
    val eqOn: Boolean = true,
    val gainsDb: List<Float> = List(BAND_COUNT) { 0f },
    val presetId: String? = "flat",
    val bassOn: Boolean = false,
    val bassStrength: Float = 0.5f,
    val loudnessOn: Boolean = false,
    val loudnessStrength: Float = 0.3f,
    val virtualizerOn: Boolean = false,
    val virtualizerStrength: Float = 0.5f,
    val reverb: ReverbRoom = ReverbRoom.NONE,
    /** L/R balance in [-1, 1] (−1 = left only, 0 = center, 1 = right only). */
    val balance: Float = 0f,
) {
    /** Clamp strengths/gains into their ranges, snap gains to the 0.5 dB grid, and
     *  pad/trim gainsDb to exactly [BAND_COUNT]. */
    fun normalized(): SoundState = copy(
        gainsDb = List(BAND_COUNT) { snapGain(gainsDb.getOrElse(it) { 0f }) },
        bassStrength = strength(bassStrength),
        loudnessStrength = strength(loudnessStrength),
        virtualizerStrength = strength(virtualizerStrength),
        balance = if (balance.isNaN()) 0f else balance.coerceIn(-1f, 1f),
    )

    /** Returns a copy with band [band] set to [db] (snapped) and the preset
     *  marker cleared — since a manual edit means the bands no longer match
     *  the preset. Out-of-range band leaves the state unchanged. */
    fun withGain(band: Int, db: Float): SoundState {
        // An invalid band returns the state as is, without normalizing it.
        if (band !in 0 until BAND_COUNT) return this
        // Normalize first so the list has exactly BAND_COUNT entries before indexing.
        val n = normalized()
        val gains = n.gainsDb.toMutableList().also { it[band] = snapGain(db) }
        return n.copy(gainsDb = gains, presetId = null)
    }

    /** Returns a normalized copy with preset [p]'s curve and ID set. */
    fun withPreset(p: Preset): SoundState =
        copy(gainsDb = p.gainsDb, presetId = p.id).normalized()

    companion object {
        // Clamps, then rounds to the step. For example, 3.3 / 0.5 = 6.6 rounds to 7, giving 3.5,
        // and 20 becomes 12. NaN becomes 0.
        fun snapGain(db: Float): Float =
            if (db.isNaN()) 0f
            else (db.coerceIn(-GAIN_LIMIT_DB, GAIN_LIMIT_DB) / GAIN_STEP_DB).roundToInt() * GAIN_STEP_DB

        // The NaN check is needed because coerceIn passes NaN through unchanged.
        private fun strength(v: Float): Float = if (v.isNaN()) 0f else v.coerceIn(0f, 1f)
    }
}
