package io.ellelio.pegel.device

import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.SoundRepository

/**
 * Decides which profile to apply when the active output device changes.
 */
class AutoApply(private val repo: SoundRepository) {

    /**
     * Returns the profile that was applied, or null if none (no device, the same
     * device as last time, or no profile bound to it).
     */
    suspend fun onActiveDevice(device: OutputDevice?): Profile? {
        if (device == null) return null
        // Reporting the same device again returns null here, so a profile is only applied when the
        // device actually changes.
        if (device.key == repo.lastDeviceKey) return null
        val key = device.key
        // The device is remembered before the profile lookup, so a device with no bound profile
        // still counts as the last one seen.
        repo.rememberDevice(key)
        repo.seeDevice(key, device.name.trim())
        val profile = repo.profileForDevice(key) ?: return null
        repo.loadProfile(profile.id)
        return profile
    }
}
