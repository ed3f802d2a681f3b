package io.ellelio.pegel.ui.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ellelio.pegel.AppContainer
import io.ellelio.pegel.data.NameError
import io.ellelio.pegel.data.NameException
import io.ellelio.pegel.data.SoundRepository
import io.ellelio.pegel.device.OutputDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives [ProfilesScreen]: combines the stored profiles, known devices, the
 * active profile, its modified flag and the connected device into [ui].
 */
class ProfilesViewModel(
    container: AppContainer,
    connected: Flow<OutputDevice?>,
) : ViewModel() {

    private val repo: SoundRepository = container.repository

    /**
     * Eagerly starts collecting at construction and keeps collecting until viewModelScope is
     * cleared. combine emits only after all five flows have emitted once, so until then ui holds
     * ProfilesUi(). The active profile is exposed as changed only while modified is true.
     */
    val ui: StateFlow<ProfilesUi> = combine(
        repo.profiles,
        repo.devices,
        repo.activeProfile,
        repo.modified,
        connected,
    ) { profiles, devices, active, modified, connected ->
        ProfilesUi(
            rows = buildProfileRows(profiles, active?.id, modified, devices),
            devices = buildDeviceRows(devices, connected),
            changed = if (modified) active else null,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ProfilesUi())

    /**
     * Each action is fire-and-forget: its outcome is not reported back, and work still running is
     * cancelled when the ViewModel is cleared.
     */
    fun load(id: Long) {
        viewModelScope.launch { repo.loadProfile(id) }
    }

    fun save() {
        viewModelScope.launch { repo.saveActiveProfile() }
    }

    fun discard() {
        viewModelScope.launch { repo.discardChanges() }
    }

    fun delete(id: Long) {
        viewModelScope.launch { repo.deleteProfile(id) }
    }

    /**
     * Records the device of [row] first, then binds it to [profileId]
     * (null unbinds it).
     */
    fun bind(row: DeviceRow, profileId: Long?) {
        viewModelScope.launch {
            repo.seeDevice(row.key, row.label)
            repo.bindDevice(row.key, profileId)
        }
    }

    /** Forgets the device stored under [key] (see [SoundRepository.forgetDevice]). */
    fun forget(key: String) {
        viewModelScope.launch { repo.forgetDevice(key) }
    }

    /** Saves the active profile as [name]; returns the [NameError] if the name
     *  was rejected, else null. */
    suspend fun saveAs(name: String): NameError? = error(repo.saveAsProfile(name))

    suspend fun rename(id: Long, name: String): NameError? = error(repo.renameProfile(id, name))

    /**
     * Only a NameException maps to an error. Success and any other failure both give null, so
     * callers cannot tell those two apart.
     */
    private fun error(result: Result<*>): NameError? =
        (result.exceptionOrNull() as? NameException)?.error

    companion object {
        fun factory(
            container: AppContainer,
            connected: Flow<OutputDevice?>,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { ProfilesViewModel(container, connected) }
        }
    }
}
