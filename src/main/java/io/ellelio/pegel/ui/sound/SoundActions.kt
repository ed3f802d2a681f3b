package io.ellelio.pegel.ui.sound

import io.ellelio.pegel.audio.BUILT_IN_PRESETS
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.data.CUSTOM_PRESET_PREFIX
import io.ellelio.pegel.data.SoundRepository

/**
 * Action layer for the sound screen. Each method routes through
 * [SoundRepository.update].
 */
class SoundActions(private val repo: SoundRepository) {

    suspend fun setGain(band: Int, db: Float) {
        repo.update { it.withGain(band, db) }
    }

    suspend fun selectPreset(id: String) {
        // Built-ins are searched before saved rows, so a matching built-in id wins; an unknown id
        // leaves state unchanged.
        val preset = BUILT_IN_PRESETS.firstOrNull { it.id == id }
            ?: repo.db.presets().all().map { with(SoundRepository) { it.toPreset() } }
                .firstOrNull { it.id == id }
            ?: return
        repo.update { it.withPreset(preset) }
    }

    /** Saves the current curve as a named preset and selects it.
     *  Returns the result of the save with the row id. */
    suspend fun saveAsPreset(name: String): Result<Long> {
        val gains = repo.state.value.gainsDb
        // The new preset is selected only on a successful save, as "custom:" plus the row id.
        return repo.savePreset(name, gains).onSuccess { id ->
            repo.update { it.copy(presetId = "$CUSTOM_PRESET_PREFIX$id") }
        }
    }

    suspend fun deletePreset(id: String) {
        repo.deletePreset(id)
        repo.update {
            // Clears the selection only if it was the deleted preset; the gains are kept.
            if (it.presetId == id) it.copy(presetId = null) else it
        }
    }

    suspend fun resetEqualizer() {
        repo.update { it.withPreset(BUILT_IN_PRESETS.first()) }
    }

    /** Generic escape hatch: applies [transform] through the repository. */
    suspend fun mutate(transform: (SoundState) -> SoundState) {
        repo.update(transform)
    }
}
