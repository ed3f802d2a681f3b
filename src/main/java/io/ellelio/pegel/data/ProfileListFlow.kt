package io.ellelio.pegel.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Profile rows mapped to [Profile]. */
fun SoundRepository.profiles(): Flow<List<Profile>> =
    db.profiles().observeAll().map { list -> list.map { with(SoundRepository) { it.toProfile() } } }
