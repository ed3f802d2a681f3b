/*
 * Keeps the app settings, the working sound state (as JSON), the active profile id and the last
 * device key in one Preferences DataStore. read() builds everything from a single snapshot and
 * falls back to defaults key by key, while each write method changes only its own keys in one
 * edit.
 */
package io.ellelio.pegel.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.SoundStateJson
import io.ellelio.pegel.audio.Tuning
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Preferences-DataStore: Settings, Arbeitsklangbild, aktives Profil.
 */
class SettingsStore(private val data: DataStore<Preferences>) {

    /**
     * Only the first emission is taken, so callers get a one-time snapshot, not updates; all four
     * parts of Stored come from that same snapshot.
     */
    suspend fun read(): Stored {
        // Lesefehler (IOException) liefern leere Preferences, alles andere wird weitergeworfen.
        val p = data.data.catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }.first()
        // The default instance serves only as a per-key fallback, so if only ENABLED was ever
        // saved, every other field keeps its default value.
        val d = Settings()
        // A saved mode name that matches no SessionMode entry falls back to the default mode, and
        // callers only ever see the result of normalized(), not the raw stored values.
        val settings = Settings(
            enabled = p[ENABLED] ?: d.enabled,
            mode = SessionMode.entries.firstOrNull { it.name == p[MODE] } ?: d.mode,
            tuning = Tuning(
                bassCutoffHz = p[BASS_CUTOFF] ?: d.tuning.bassCutoffHz,
                bassMaxDb = p[BASS_MAX] ?: d.tuning.bassMaxDb,
                loudnessMaxDb = p[LOUD_MAX] ?: d.tuning.loudnessMaxDb,
            ),
            showReverb = p[SHOW_REVERB] ?: d.showReverb,
            showBalance = p[SHOW_BALANCE] ?: d.showBalance,
            frameDurationMs = p[FRAME_MS] ?: d.frameDurationMs,
            startOnBoot = p[START_ON_BOOT] ?: d.startOnBoot,
        ).normalized()
        // A missing working state becomes a fresh SoundState(), and a missing profile id or device
        // key stays null.
        return Stored(
            settings,
            p[WORKING]?.let { SoundStateJson.decode(it) } ?: SoundState(),
            p[ACTIVE_PROFILE],
            p[LAST_DEVICE],
        )
    }

    /**
     * All nine settings keys are written in one edit without calling normalized(), which runs only
     * on read.
     */
    suspend fun writeSettings(s: Settings) {
        data.edit {
            it[ENABLED] = s.enabled
            // The mode is stored by enum name, so renaming an entry makes read() fall back to the
            // default mode.
            it[MODE] = s.mode.name
            it[BASS_CUTOFF] = s.tuning.bassCutoffHz
            it[BASS_MAX] = s.tuning.bassMaxDb
            it[LOUD_MAX] = s.tuning.loudnessMaxDb
            it[SHOW_REVERB] = s.showReverb
            it[SHOW_BALANCE] = s.showBalance
            it[FRAME_MS] = s.frameDurationMs
            it[START_ON_BOOT] = s.startOnBoot
        }
    }

    /**
     * The state and the profile id are written in one edit, so read() never sees one without the
     * other.
     */
    suspend fun writeWorking(state: SoundState, activeProfileId: Long?) {
        data.edit {
            it[WORKING] = SoundStateJson.encode(state)
            // Removing the key on null makes read() return null instead of an older id.
            if (activeProfileId == null) it.remove(ACTIVE_PROFILE) else it[ACTIVE_PROFILE] = activeProfileId
        }
    }

    suspend fun writeLastDevice(key: String) {
        data.edit { it[LAST_DEVICE] = key }
    }

    /**
     * These key strings are what is actually saved, so renaming one leaves the old data behind and
     * read() falls back to defaults.
     */
    private companion object {
        val LAST_DEVICE = stringPreferencesKey("last_device_key")
        val ENABLED = booleanPreferencesKey("enabled")
        val MODE = stringPreferencesKey("session_mode")
        val BASS_CUTOFF = intPreferencesKey("bass_cutoff_hz")
        val BASS_MAX = intPreferencesKey("bass_max_db")
        val LOUD_MAX = intPreferencesKey("loudness_max_db")
        val SHOW_REVERB = booleanPreferencesKey("show_reverb")
        val SHOW_BALANCE = booleanPreferencesKey("show_balance")
        val FRAME_MS = intPreferencesKey("frame_duration_ms")
        val START_ON_BOOT = booleanPreferencesKey("start_on_boot")
        val WORKING = stringPreferencesKey("working_state")
        val ACTIVE_PROFILE = longPreferencesKey("active_profile_id")
    }
}
