package io.ellelio.pegel.ui.sound

import io.ellelio.pegel.audio.BUILT_IN_PRESETS
import io.ellelio.pegel.audio.Preset
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Target

/**
 * Everything the sound page renders, as an immutable snapshot.
 *
 * The DSP settings are [state]; the rest is display and capability
 * context for the page.
 */
data class SoundUi(
    /** Master power. */
    val enabled: Boolean = false,
    /** The current DSP settings. */
    val state: SoundState = SoundState(),
    val presets: List<Preset> = BUILT_IN_PRESETS,
    val profileLabel: ProfileLabel = ProfileLabel.Unsaved,
    val target: Target = Target.None,
    val effects: List<ActiveEffect> = emptyList(),
    /** Headroom in dB. */
    val headroomDb: Float = 0f,
    /** Informational notice, if any. */
    val notice: Notice? = null,
    val virtualizerAvailable: Boolean = true,
    val reverbAvailable: Boolean = true,
    /** Effect-card visibility. */
    val showReverb: Boolean = false,
    val showBalance: Boolean = false,
)
