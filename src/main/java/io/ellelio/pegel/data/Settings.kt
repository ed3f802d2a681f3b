package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.Tuning

/** Persisted engine settings. */
data class Settings(
    val enabled: Boolean = false,
    val mode: SessionMode = SessionMode.AUTO,
    val tuning: Tuning = Tuning(),
    val showReverb: Boolean = false,
    val showBalance: Boolean = false,
    val frameDurationMs: Int = 10,
    val startOnBoot: Boolean = true,
) {
    /** Returns a copy with normalized tuning and the frame duration clamped to its range. */
    fun normalized(): Settings = copy(
        tuning = tuning.normalized(),
        frameDurationMs = frameDurationMs.coerceIn(FRAME_MIN_MS, FRAME_MAX_MS),
    )

    /**
     * normalized() clamps frame durations to 10–1000 ms, so 5 becomes 10 and 2000 becomes 1000.
     */
    companion object {
        const val FRAME_MIN_MS = 10
        const val FRAME_MAX_MS = 1000
    }
}
