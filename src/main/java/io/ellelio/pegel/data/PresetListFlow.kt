/*
 * Maps each emitted list of stored preset rows to Preset objects for observers.
 */
package io.ellelio.pegel.data

import io.ellelio.pegel.audio.Preset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun SoundRepository.presets(): Flow<List<Preset>> =
    db.presets().observeAll().map { list -> list.map { with(SoundRepository) { it.toPreset() } } }
