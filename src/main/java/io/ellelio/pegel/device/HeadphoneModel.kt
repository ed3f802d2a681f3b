package io.ellelio.pegel.device

import io.ellelio.pegel.audio.SoundState

/**
 * A headphone model with its gain curve (dB per band) and a preamp trim.
 */
data class HeadphoneModel(
    val name: String,
    val source: String,
    val form: String,
    /** Trim in dB added to every band of the correction. */
    val preampDb: Float,
    val gainsDb: List<Float>,
) {
    /** Correction curve: each gain plus the preamp trim, snapped to a valid gain. */
    fun correctionDb(): List<Float> = gainsDb.map { SoundState.snapGain(it + preampDb) }
}
