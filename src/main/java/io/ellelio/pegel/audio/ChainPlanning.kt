package io.ellelio.pegel.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Each post-EQ band ends at the geometric mean of its centre and the next one;
// the last band reaches 20 kHz.
val POST_EQ_CUTOFFS_HZ: List<Float> =
    List(BAND_COUNT) { band ->
        if (band == BAND_COUNT - 1) {
            20_000f
        } else {
            // BAND_CENTERS_HZ needs ten entries. For example, centres of 100 and 200 Hz give a
            // cutoff of about 141 Hz.
            sqrt(BAND_CENTERS_HZ[band] * BAND_CENTERS_HZ[band + 1])
        }
    }

const val LIMITER_THRESHOLD_DB = -0.5f

// Lowest gain a balanced-away channel is turned down to.
const val BALANCE_FLOOR_DB = -60f

const val LIMITER_POST_GAIN_DB = 0f

/**
 * Translates [state] under [tuning] into a plan; the peak EQ boost becomes the
 * plan's headroom.
 */
fun planFor(
    state: SoundState,
    tuning: Tuning,
): ChainPlan {
    val sound = state.normalized()
    val shape = tuning.normalized()
    val gains =
        if (sound.eqOn) {
            sound.gainsDb
        } else {
            List(BAND_COUNT) { 0f }
        }
    val bassGain = if (sound.bassOn) sound.bassStrength * shape.bassMaxDb else 0f
    // Peak starts at 0, so the headroom is never negative and cuts never raise the input gain.
    val peak = peakBoostDb(gains, shape.bassCutoffHz.toFloat(), bassGain)
    return ChainPlan(
        postEqGainsDb = gains,
        bassCutoffHz = shape.bassCutoffHz.toFloat(),
        bassGainDb = bassGain,
        loudnessGainDb =
            if (sound.loudnessOn) {
                sound.loudnessStrength * shape.loudnessMaxDb
            } else {
                0f
            },
        leftGainDb =
            if (sound.balance > 0f) {
                // For example, a balance of 0.5 gives about −6.02 dB. A balance of 1 gives
                // log10(0), which is negative infinity and floors at −60.
                attenuation(sound.balance)
            } else {
                0f
            },
        rightGainDb =
            if (sound.balance < 0f) {
                attenuation(-sound.balance)
            } else {
                0f
            },
        virtualizerStrength =
            if (sound.virtualizerOn) {
                (sound.virtualizerStrength * 1000).roundToInt()
            } else {
                null
            },
        reverb = sound.reverb,
        headroomDb = peak,
    )
}

/**
 * What the per-channel input gain must be set to: balance plus loudness, less the
 * headroom.
 */
fun inputGainsDb(plan: ChainPlan): Pair<Float, Float> {
    // For example, loudness 6, headroom 4 and left −6 give −4 dB left and 2 dB right.
    val common = plan.loudnessGainDb - plan.headroomDb
    return (plan.leftGainDb + common) to (plan.rightGainDb + common)
}

/**
 * The largest boost any post-EQ band reaches, counting the bass gain on the bands
 * that start below the bass cut-off.
 */
fun peakBoostDb(postEqGainsDb: List<Float>, bassCutoffHz: Float, bassGainDb: Float): Float {
    var peak = 0f
    for (band in 0 until postEqGainsDb.size) {
        // Band 0 starts at 0 Hz, so it carries the bass gain whenever the cutoff is above zero.
        val bandStart = if (band == 0) 0f else POST_EQ_CUTOFFS_HZ[band - 1]
        val bass = if (bandStart < bassCutoffHz) bassGainDb else 0f
        peak = max(peak, postEqGainsDb[band] + bass)
    }
    return peak
}

/** Gain in dB for the channel turned down by [amount], floored at [BALANCE_FLOOR_DB]. */
private fun attenuation(amount: Float): Float =
    (20f * log10(1f - amount)).coerceAtLeast(BALANCE_FLOOR_DB)
