/*
 * Keeps the live sound state, the settings and the active profile in state flows, and stores
 * profiles, custom presets and device rows in the Room database. Callers change the working state
 * through update, which returns right after signalling a conflated channel. A writer coroutine on
 * its own IO scope then saves the latest value. Profile operations, imports and restores instead
 * save the working state before they return. The lock mutex orders most table and flow changes,
 * while writeLock keeps two saves of the working state from overlapping.
 */
package io.ellelio.pegel.data

import androidx.room.withTransaction
import io.ellelio.pegel.audio.Preset
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.SoundStateJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

/**
 * Written by applySuggestion once a suggestion has become a bound profile.
 */
const val SUGGESTION_DONE = "done"

/**
 * Written by dismissSuggestion; the row keeps its other fields.
 */
const val SUGGESTION_DISMISSED = "dismissed"

/**
 * Longest name cleanName keeps; importProfile also shortens names so that a numbered suffix still
 * fits.
 */
const val NAME_MAX = 40

/**
 * Custom preset ids are this prefix plus the preset row id, as built in toPreset and parsed in
 * deletePreset.
 */
const val CUSTOM_PRESET_PREFIX = "custom:"

/**
 * Holds the working sound state, the settings and the active profile, and manages the
 * profile, preset and device tables.
 *
 * Two save paths exist:
 *  - [update] only marks the working state dirty; a background writer on its own scope
 *    persists it.
 *  - The profile mutations, [importAll] and [restoreFrom] write the working state through
 *    before they return.
 *
 * Most mutations run under one `Mutex`; persisting the working state is serialised by a
 * second one.
 */
class SoundRepository private constructor(
    internal val db: PegelDatabase,
    private val store: SettingsStore,
    stored: Stored,
    active: Profile?,
) {

    /**
     * Guards the tables and the state flows in most mutations, so a read-then-write such as a name
     * check followed by an insert is not interleaved with another one.
     */
    private val lock = Mutex()
    /**
     * Taken only around writeWorking, so the background writer and direct saves never write at the
     * same time.
     */
    private val writeLock = Mutex()
    /**
     * Conflated, so any number of pending signals collapse into one and trySend never suspends;
     * collapsing is harmless because each save reads the newest state.
     */
    private val dirty = Channel<Unit>(Channel.CONFLATED)
    /**
     * Own scope with a SupervisorJob, so the writer loop does not belong to any caller's
     * coroutine.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Loops as long as the scope lives, saving once for each collapsed batch of dirty signals.
        writer.launch {
            for (signal in dirty) {
                persistWorking()
            }
        }
    }

    /**
     * Reads the flows at write time, so it saves whatever state and active id are current, not the
     * values from when the save was requested.
     */
    private suspend fun persistWorking() {
        writeLock.withLock { store.writeWorking(_state.value, _active.value?.id) }
    }

    /**
     * Writes the current working state to disk and waits for it.
     * Do not use it on the hot path, that is what the background writer is there for.
     */
    suspend fun flush() = persistWorking()

    // Working state & settings

    private val _state = MutableStateFlow(stored.working)
    val state: StateFlow<SoundState> = _state

    private val _settings = MutableStateFlow(stored.settings)
    val settings: StateFlow<Settings> = _settings

    private val _active = MutableStateFlow(active)
    val activeProfile: StateFlow<Profile?> = _active

    /**
     * True only when a profile is active and the stored working state differs from that profile's
     * state.
     */
    private val _modified = MutableStateFlow(active != null && active.state != stored.working)
    val modified: StateFlow<Boolean> = _modified

    /**
     * Normalizes the transformed state and returns without waiting for disk; the write happens
     * later on the writer scope.
     */
    suspend fun update(transform: (SoundState) -> SoundState) = lock.withLock {
        setWorking(transform(_state.value).normalized(), _active.value, fast = true)
    }

    /**
     * Skips both the flow update and the store write when the normalized result equals the current
     * settings.
     */
    suspend fun updateSettings(transform: (Settings) -> Settings) = lock.withLock {
        val new = transform(_settings.value).normalized()
        if (new != _settings.value) {
            _settings.value = new
            store.writeSettings(new)
        }
    }

    /**
     * Sets state before active and recomputes modified from both, so the flag matches the pair;
     * fast only signals the writer, otherwise the save finishes before return.
     */
    private suspend fun setWorking(state: SoundState, active: Profile?, fast: Boolean = false) {
        _state.value = state
        _active.value = active
        _modified.value = active != null && active.state != state
        if (fast) dirty.trySend(Unit) else persistWorking()
    }

    // Profiles

    val profiles: Flow<List<Profile>> =
        db.profiles().observeAll().map { rows -> rows.map { it.toProfile() } }

    /**
     * An unknown id leaves everything unchanged; loading a profile makes it active with modified
     * false.
     */
    suspend fun loadProfile(id: Long) = lock.withLock {
        db.profiles().byId(id)?.let { row ->
            val profile = row.toProfile()
            setWorking(profile.state, profile)
        }
    }

    /**
     * Writes the working state into the active profile's row, then stores the updated copy as
     * active so modified turns false; without an active profile nothing happens.
     */
    suspend fun saveActiveProfile() = lock.withLock {
        val active = _active.value ?: return@withLock
        val state = _state.value
        db.profiles().setState(active.id, SoundStateJson.encode(state), now())
        setWorking(state, active.copy(state = state))
    }

    /** Fails if the name is empty or already taken; [saveActiveProfile] overwrites the active profile. */
    suspend fun saveAsProfile(name: String): Result<Long> = lock.withLock {
        // withLock is inline, so this return leaves the whole function and the lock is still
        // released.
        val clean = cleanName(name) ?: return fail(NameError.EMPTY)
        // The name check and the insert both run under lock, so two callers in this class cannot
        // both pass the check.
        if (db.profiles().byName(clean) != null) {
            return fail(NameError.DUPLICATE)
        }
        val state = _state.value
        val id = db.profiles().insert(
            ProfileEntity(name = clean, stateJson = SoundStateJson.encode(state), updatedAt = now()),
        )
        // The new profile becomes active with the current state, so modified is false.
        setWorking(state, Profile(id, clean, state))
        Result.success(id)
    }

    suspend fun renameProfile(id: Long, name: String): Result<Unit> = lock.withLock {
        val clean = cleanName(name) ?: return fail(NameError.EMPTY)
        val taken = db.profiles().byName(clean)
        // Renaming a profile to the name it already holds is allowed.
        if (taken != null && taken.id != id) {
            return fail(NameError.DUPLICATE)
        }
        db.profiles().setName(id, clean, now())
        // Only the name of the in-memory active profile changes; its state and the working state
        // stay as they are.
        _active.value?.let { if (it.id == id) _active.value = it.copy(name = clean) }
        Result.success(Unit)
    }

    suspend fun deleteProfile(id: Long) = lock.withLock {
        db.profiles().delete(id)
        val active = _active.value
        // Deleting the active profile keeps the working sound and leaves no profile active.
        if (active != null && active.id == id) {
            setWorking(_state.value, null)
        }
    }

    suspend fun discardChanges() = lock.withLock {
        // Restores the active profile's saved state; does nothing when no profile is active.
        _active.value?.let { setWorking(it.state, it) }
    }

    // Presets

    val customPresets: Flow<List<Preset>> =
        db.presets().observeAll().map { rows -> rows.map { it.toPreset() } }

    suspend fun savePreset(name: String, gainsDb: List<Float>): Result<Long> = lock.withLock {
        val clean = cleanName(name) ?: return fail(NameError.EMPTY)
        if (db.presets().byName(clean) != null) {
            return fail(NameError.DUPLICATE)
        }
        // Runs the gains through SoundState normalization so stored presets follow the same rules
        // as the working state.
        val gains = SoundState(gainsDb = gainsDb).normalized().gainsDb
        // Stored as a JSON array of numbers, the form toPreset reads back.
        val json = JSONArray().apply { gains.forEach { put(it.toDouble()) } }.toString()
        val id = db.presets().insert(PresetEntity(name = clean, gainsJson = json))
        Result.success(id)
    }

    /** Only deletes user presets, whose ids have the form `custom:<row id>`. */
    suspend fun deletePreset(id: String) {
        // For "custom:7" the key is 7 and row 7 is deleted; "7" parses too but fails the prefix
        // check below; "custom:x" does not parse and returns.
        val key = id.removePrefix(CUSTOM_PRESET_PREFIX).toLongOrNull() ?: return
        if (id.startsWith(CUSTOM_PRESET_PREFIX)) {
            db.presets().delete(key)
        }
    }

    // Devices

    val devices: Flow<List<DeviceEntity>> = db.devices().observeAll()

    /** Key of the device that was last remembered. */
    @Volatile
    var lastDeviceKey: String? = stored.lastDeviceKey
        private set

    suspend fun rememberDevice(key: String) {
        // Repeating the same key skips the store write.
        if (key == lastDeviceKey) return
        lastDeviceKey = key
        store.writeLastDevice(key)
    }

    suspend fun seeDevice(key: String, label: String) = lock.withLock {
        // Keeps the binding, type and suggestion from an existing row; only the label and lastSeen
        // are refreshed.
        val existing = db.devices().byKey(key)
        db.devices().upsert(
            DeviceEntity(
                key = key,
                label = label,
                profileId = existing?.profileId,
                lastSeen = now(),
                type = existing?.type,
                suggestion = existing?.suggestion,
            ),
        )
    }

    suspend fun bindDevice(key: String, profileId: Long?) = lock.withLock {
        // An unknown device gets a new row whose label is its key; passing a null profileId
        // removes the binding.
        val row = db.devices().byKey(key) ?: DeviceEntity(key, key, null, now())
        db.devices().upsert(row.copy(profileId = profileId))
    }

    /**
     * Callers already hold lock; fallbackLabel is used only when no row exists for key, so an
     * existing row keeps its label.
     */
    private suspend fun editDevice(key: String, fallbackLabel: String, change: (DeviceEntity) -> DeviceEntity) {
        val row = db.devices().byKey(key) ?: DeviceEntity(key, fallbackLabel, null, now())
        db.devices().upsert(change(row))
    }

    suspend fun setDeviceType(key: String, label: String, type: String?) = lock.withLock {
        editDevice(key, label) { it.copy(type = type) }
    }

    suspend fun dismissSuggestion(key: String, label: String) = lock.withLock {
        editDevice(key, label) { it.copy(suggestion = SUGGESTION_DISMISSED) }
    }

    /**
     * Turns a suggested EQ for a device into a new profile and binds the device to it.
     * Returns the new profile id.
     *
     * By default (load = true) the profile also becomes the active working state.
     * With load = false the profile is only created and bound to the device.
     */
    suspend fun applySuggestion(key: String, label: String, profileName: String, gainsDb: List<Float>, load: Boolean = true): Long = lock.withLock {
        // The name falls back from the given name to the label and then to a fixed default.
        var name = cleanName(profileName) ?: cleanName(label) ?: "Pegel"
        val base = name
        var n = 2
        // Adds a counter until the name is free: if "Desk" exists the next tries are "Desk 2",
        // then "Desk 3"; the base is cut to 36 characters so a space and up to three digits still
        // fit in NAME_MAX.
        while (db.profiles().byName(name) != null) {
            name = "${base.take(36).trim()} $n"
            n++
        }
        // The preset id is cleared, so the profile carries only the given, normalized gains.
        val state = SoundState(gainsDb = gainsDb, presetId = null).normalized()
        val id = db.profiles().insert(
            ProfileEntity(name = name, stateJson = SoundStateJson.encode(state), updatedAt = now()),
        )
        // Binds the device and marks its suggestion done within the same locked call.
        editDevice(key, label) { it.copy(profileId = id, suggestion = SUGGESTION_DONE) }
        // With load false the working state and the active profile stay unchanged.
        if (load) setWorking(state, Profile(id, name, state))
        id
    }

    suspend fun forgetDevice(key: String) {
        db.devices().delete(key)
    }

    // Device profile lookup

    suspend fun profileForDevice(key: String): Profile? {
        // Null when the device has no row, has no binding, or its profile row is gone.
        val profileId = db.devices().byKey(key)?.profileId ?: return null
        return db.profiles().byId(profileId)?.toProfile()
    }

    // Backup and restore

    suspend fun exportAll(): BackupData = lock.withLock {
        val items = db.profiles().all().map { it.toProfile() }
        // Devices are exported with profile names rather than ids because ids are reassigned on
        // import; a binding to a missing profile becomes null.
        val names = items.associate { it.id to it.name }
        BackupData(
            profiles = items.map { BackupProfile(it.name, it.state) },
            presets = db.presets().all().map { it.toPreset() }.map { BackupPreset(it.name, it.gainsDb) },
            devices = db.devices().all().map { row ->
                BackupDevice(
                    key = row.key,
                    label = row.label,
                    profile = row.profileId?.let { names[it] },
                    type = row.type,
                    suggestion = row.suggestion,
                )
            },
            settings = _settings.value,
            working = _state.value,
            activeProfile = _active.value?.name,
        )
    }

    /**
     * Takes lock through exportAll, so the encoded snapshot comes from one locked read.
     */
    suspend fun backupText(): String = BackupCodec.encode(exportAll())

    /**
     * Replaces profile library, presets and device assignments as a whole.
     * Everything runs in one transaction, so a failure partway through
     * does not leave the library half old, half new.
     */
    suspend fun importAll(d: BackupData) {
      lock.withLock {
        // Filled by the import with each lowercased profile name and its new id, then used below
        // to find the active profile.
        val nameToId = LinkedHashMap<String, Long>()
        val at = now()
        // With three arguments this resolves to the extension importAll, not this method; if it
        // throws, the transaction rolls back the table changes.
        db.withTransaction { importAll(d, nameToId, at) }
        // The current enabled switch is kept; it is not taken from the backup.
        val newSettings = d.settings.normalized().copy(enabled = _settings.value.enabled)
        _settings.value = newSettings
        store.writeSettings(newSettings)
        // The backup's active profile is matched by its trimmed, lowercased name; no match leaves
        // no profile active.
        val activeProfile = d.activeProfile?.let { name ->
            nameToId[name.trim().lowercase(Locale.ROOT)]?.let { db.profiles().byId(it)?.toProfile() }
        }
        // Saves the restored working state before returning.
        setWorking(d.working.normalized(), activeProfile)
      }
    }

    /**
     * A decode failure is returned without touching any data; exceptions thrown by the import are
     * not caught by map.
     */
    suspend fun restoreFrom(text: String): Result<Unit> =
        BackupCodec.decode(text).map { importAll(it) }

    // Single-profile exchange

    /** `null` if a profile with this id no longer exists. */
    suspend fun profileText(id: Long): String? = db.profiles().byId(id)?.toProfile()?.let { p ->
        BackupCodec.encodeProfile(p.name, p.state)
    }

    suspend fun importProfile(text: String): Result<Long> {
        // Decoding happens before lock is taken, and a failure returns early.
        val decoded = BackupCodec.decodeProfile(text).getOrElse { return Result.failure(it) }
        return lock.withLock {
            var name = decoded.name
            var n = 2
            // Retries with a numbered suffix: a taken "Desk" becomes "Desk (2)", then "Desk (3)";
            // the base is shortened by the suffix length so the result stays within NAME_MAX.
            while (db.profiles().byName(name) != null) {
                val suffix = " ($n)"
                name = "${decoded.name.take(NAME_MAX - suffix.length).trim()}$suffix"
                n++
            }
            val id = db.profiles().insert(
                ProfileEntity(name = name, stateJson = SoundStateJson.encode(decoded.state), updatedAt = now()),
            )
            // The imported profile is not loaded; the working state and the active profile stay
            // unchanged.
            Result.success(id)
        }
    }

    companion object {
        /**
         * Reads the stored settings once; an active id whose profile row is gone yields no active
         * profile.
         */
        suspend fun create(db: PegelDatabase, store: SettingsStore): SoundRepository {
            val stored = store.read()
            val profileId = stored.activeProfileId
            val active = profileId?.let { db.profiles().byId(it)?.toProfile() }
            return SoundRepository(db, store, stored, active)
        }

        fun cleanName(name: String): String? {
            // Trims twice so a cut at NAME_MAX does not leave trailing spaces: "  ab  " gives
            // "ab", and blank input gives null.
            val clean = name.trim().take(NAME_MAX).trim()
            return clean.ifEmpty { null }
        }

        private fun <T> fail(error: NameError): Result<T> = Result.failure(NameException(error))

        private fun now(): Long = System.currentTimeMillis()

        /**
         * Undecodable JSON falls back to a default SoundState instead of failing.
         */
        internal fun ProfileEntity.toProfile() = Profile(
            id = id,
            name = name,
            state = SoundStateJson.decode(stateJson) ?: SoundState(),
        )

        internal fun PresetEntity.toPreset(): Preset {
            // Malformed JSON gives an empty gain list, which then goes through normalization.
            val gains = try {
                SoundStateJson.gains(JSONArray(gainsJson))
            } catch (e: JSONException) {
                null
            }
            // The id carries the custom prefix so deletePreset can tell these presets apart.
            return Preset(
                "$CUSTOM_PRESET_PREFIX$id",
                name,
                SoundState(gainsDb = gains ?: emptyList()).normalized().gainsDb,
                false,
            )
        }
    }
}
