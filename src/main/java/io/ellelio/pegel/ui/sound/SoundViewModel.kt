/*
 * Exposes the sound settings, equalizer state, presets and engine status to the UI as one
 * StateFlow, and forwards user edits to the repository. Each edit runs as a coroutine in
 * viewModelScope, and most are delegated to SoundActions. The repository's flows then feed the
 * results back into ui through combine, so callers see changes only there. Enabling also calls the
 * injected syncService once the settings write is done.
 */
package io.ellelio.pegel.ui.sound

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ellelio.pegel.AppContainer
import io.ellelio.pegel.audio.EffectEngine
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.data.NameError
import io.ellelio.pegel.data.NameException
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.SoundRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * syncService receives the new enabled flag only after the repository update has finished.
 */
class SoundViewModel(
    container: AppContainer,
    private val syncService: (Boolean) -> Unit,
) : ViewModel() {

    private val repo: SoundRepository = container.repository
    private val engine: EffectEngine = container.engine

    private val actions = SoundActions(repo)

    /**
     * Starts as true, matching the initial ui value, until setNotificationsAllowed is called.
     */
    private val notificationsAllowed = MutableStateFlow(true)

    /** Records whether notifications are currently allowed. */
    fun setNotificationsAllowed(allowed: Boolean) {
        notificationsAllowed.value = allowed
    }

    fun setEnabled(enabled: Boolean) {
        // setEnabled returns before the write happens, and syncService runs only once
        // updateSettings has completed.
        viewModelScope.launch {
            repo.updateSettings { it.copy(enabled = enabled) }
            syncService(enabled)
        }
    }

    /** Makes the engine forget the players it currently pushes onto. */
    fun detachPlayers() {
        engine.forgetPlayers()
    }

    fun setGain(band: Int, db: Float) {
        // Callers get no result or error back from these launched edits; the outcome shows up only
        // through ui.
        viewModelScope.launch { actions.setGain(band, db) }
    }

    fun selectPreset(id: String) {
        viewModelScope.launch { actions.selectPreset(id) }
    }

    fun deletePreset(id: String) {
        viewModelScope.launch { actions.deletePreset(id) }
    }

    fun resetEqualizer() {
        viewModelScope.launch { actions.resetEqualizer() }
    }

    fun mutate(transform: (SoundState) -> SoundState) {
        viewModelScope.launch { actions.mutate(transform) }
    }

    /** Returns the name error if saving failed because of the name, otherwise null. */
    suspend fun saveAsPreset(name: String): NameError? = actions.saveAsPreset(name).exceptionOrNull()?.let {
        (it as? NameException)?.error
    }

    /**
     * Bundles the active profile and the modified flag so the outer combine takes five flows, the
     * largest count its typed overloads accept.
     */
    private data class Profiled(val active: Profile?, val modified: Boolean)

    /**
     * Engine state and the notification flag are paired for the same reason. Eagerly starts
     * collecting as soon as the ViewModel is built. Until the combine emits, the initial value
     * shows an empty preset list and treats notifications as allowed.
     */
    val ui: StateFlow<SoundUi> = combine(
        repo.settings,
        repo.state,
        repo.customPresets,
        combine(repo.activeProfile, repo.modified, ::Profiled),
        combine(engine.state, notificationsAllowed) { s, allowed -> s to allowed },
    ) { settings, state, presets, profiled, (engine, allowed) ->
        buildSoundUi(
            settings = settings,
            state = state,
            customPresets = presets,
            active = profiled.active,
            modified = profiled.modified,
            engine = engine,
            notificationsAllowed = allowed,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = buildSoundUi(
            settings = repo.settings.value,
            state = repo.state.value,
            customPresets = emptyList(),
            active = repo.activeProfile.value,
            modified = repo.modified.value,
            engine = engine.state.value,
            notificationsAllowed = true,
        ),
    )

    companion object {
        fun factory(
            container: AppContainer,
            syncService: (Boolean) -> Unit,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The factory captures container and syncService so the ViewModel can be created with
            // constructor arguments.
            initializer { SoundViewModel(container, syncService) }
        }
    }
}
