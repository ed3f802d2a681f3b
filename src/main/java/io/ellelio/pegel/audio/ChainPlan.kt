package io.ellelio.pegel.audio

/**
 * The translation of a SoundState into the values the DSP chain is set to.
 */
data class ChainPlan(
    /** One gain per post-EQ band. */
    val postEqGainsDb: List<Float>,
    val bassCutoffHz: Float,
    val bassGainDb: Float,
    val loudnessGainDb: Float,
    val leftGainDb: Float,
    val rightGainDb: Float,
    /** Null when the toggle is off: the virtualizer is disabled, not zeroed. */
    val virtualizerStrength: Int?,
    val reverb: ReverbRoom,
    /** Taken off both input gains; [planFor] sets it to the plan's peak EQ boost. */
    val headroomDb: Float = 0f,
)
