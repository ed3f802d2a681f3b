/*
 * Refills the device, preset and profile tables from a backup while the caller holds the
 * repository lock inside a transaction. Profiles are inserted first, so device rows can be linked
 * to the new profile ids through the shared name map.
 */
package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.SoundStateJson
import org.json.JSONArray
import java.util.Locale

/** Clears devices, presets and profiles and refills them from the backup. */
internal suspend fun SoundRepository.importAll(d: BackupData, ids: LinkedHashMap<String, Long>, now: Long) {
    // Empties all three tables before inserting, so the result holds only backup data.
    db.devices().clear()
    db.presets().clear()
    db.profiles().clear()
    // Profiles get fresh ids; devices are relinked by their lowercased profile name.
    for (p in d.profiles) {
        val name = SoundRepository.cleanName(p.name) ?: continue
        val key = name.lowercase(Locale.ROOT)
        // Names that are equal after cleaning and lowercasing keep only the first profile.
        if (key in ids) continue
        ids[key] = db.profiles().insert(
            ProfileEntity(name = name, stateJson = SoundStateJson.encode(p.state), updatedAt = now)
        )
    }
    val presetNames = HashSet<String>()
    for (p in d.presets) {
        val name = SoundRepository.cleanName(p.name) ?: continue
        if (!presetNames.add(name.lowercase(Locale.ROOT))) continue
        val json = JSONArray().also { arr -> SoundState(gainsDb = p.gainsDb).normalized().gainsDb.forEach { arr.put(it) } }.toString()
        db.presets().insert(PresetEntity(name = name, gainsJson = json))
    }
    for (dev in d.devices) {
        db.devices().upsert(
            DeviceEntity(
                key = dev.key, label = dev.label,
                profileId = dev.profile?.trim()?.lowercase(Locale.ROOT)?.let { ids[it] },
                lastSeen = now, type = dev.type, suggestion = dev.suggestion,
            )
        )
    }
}
