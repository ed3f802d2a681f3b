package io.ellelio.pegel.ui.sound

import io.ellelio.pegel.audio.BUILT_IN_PRESETS
import io.ellelio.pegel.audio.ChainStatus
import io.ellelio.pegel.audio.EngineState
import io.ellelio.pegel.audio.Preset
import io.ellelio.pegel.audio.ReverbRoom
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Target
import io.ellelio.pegel.audio.planFor
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.Settings
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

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

/**
 * The effects of [state] that are switched on and that the engine reports as available. Without a [status]
 * nothing has been reported yet, so every effect counts as available.
 */
fun activeEffects(state: SoundState, status: ChainStatus?): List<ActiveEffect> {
        // The decisions below read the normalized copy, while the caller keeps the state it passed
        // in.
        val sound = state.normalized()
        // Equalizer, bass, loudness and balance all run in the dynamics processor.
        val dynamics = status?.dynamics ?: true
        return buildList {
                // A flat curve changes nothing, so it does not count as an active equalizer.
                if (dynamics && sound.eqOn && sound.gainsDb.any { it != 0f }) add(ActiveEffect.EQUALIZER)
                if (dynamics && sound.bassOn) add(ActiveEffect.BASS)
                if (dynamics && sound.loudnessOn) add(ActiveEffect.LOUDNESS)
                // Virtualizer and reverb have their own availability flags, so they still count
                // when the dynamics processor is reported missing.
                if (sound.virtualizerOn && (status == null || status.virtualizer)) add(ActiveEffect.VIRTUALIZER)
                if (sound.reverb != ReverbRoom.NONE && (status == null || status.reverb)) add(ActiveEffect.REVERB)
                if (dynamics && sound.balance != 0f) add(ActiveEffect.BALANCE)
        }
}

/**
 * Builds the whole equalizer screen state in one place, so the views stay dumb and cannot derive meaning
 * different from what is tested here.
 */
@Suppress("LongParameterList")
fun buildSoundUi(
        settings: Settings,
        state: SoundState,
        customPresets: List<Preset>,
        active: Profile?,
        modified: Boolean,
        engine: EngineState,
        notificationsAllowed: Boolean,
): SoundUi {
        // The effect facts come from the status; while the equalizer is off nothing is reported.
        val status = engine.status?.takeIf { settings.enabled }
        // Only one notice is shown: an engine failure outranks a missing equalizer, which outranks
        // blocked notifications.
        val notice = if (settings.enabled) {
                when {
                        engine.failed -> Notice.ENGINE_FAILED
                        status != null && !status.dynamics -> Notice.EQ_UNAVAILABLE
                        !notificationsAllowed -> Notice.NOTIFICATIONS_OFF
                        else -> null
                }
        } else {
                // With the equalizer off there is no notice at all, even if the engine has failed.
                null
        }
        return SoundUi(
                settings.enabled,
                state,
                BUILT_IN_PRESETS + customPresets,
                active?.let { ProfileLabel.Named(it.name, modified) } ?: ProfileLabel.Unsaved,
                engine.target,
                if (settings.enabled) activeEffects(state, status) else emptyList(),
                if (settings.enabled && (status == null || status.dynamics)) {
                        // Headroom is only reported while the dynamics processor is on or not yet
                        // known to be missing.
                        planFor(state, settings.tuning).headroomDb
                } else {
                        0f
                },
                notice,
                // Without a status nothing is known to be missing, so the sections stay shown.
                status == null || status.virtualizer,
                status == null || status.reverb,
                settings.showReverb,
                settings.showBalance,
        )
}

/** A band's frequency as a short label: whole kilohertz with a "k" suffix from 1 kHz, plain hertz below. */
fun bandLabel(hz: Float): String =
        if (hz >= 1000f) "${(hz / 1000f).roundToInt()}k" else hz.toInt().toString()

/** A gain in dB with an explicit sign; whole values without decimals, others with one decimal in [locale]. */
fun gainLabel(db: Float, locale: Locale = Locale.getDefault()): String {
        // Both 0f and -0f compare equal here, so either gives an unsigned "0".
        if (db == 0f) return "0"
        val abs = abs(db)
        // Whole values drop the decimals: 3f gives "3", while 2.5f gives "2.5", or "2,5" in a
        // locale with a decimal comma.
        val s = if (abs % 1f == 0f) abs.toInt().toString() else String.format(locale, "%.1f", abs)
        // Negative values take U+2212, the minus sign, not a hyphen, so -2.5f gives "−2.5".
        return (if (db > 0f) "+" else "\u2212") + s
}
