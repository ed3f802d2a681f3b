/*
 * Turns a BackupData or one named profile into indented JSON text stamped with app, format and
 * kind, and parses such text back into Result values. Both decode paths pass through open first,
 * which rejects blank, malformed, foreign, older-format or wrong-kind text and reports a newer
 * format separately. Past that gate, parsing is lenient: bad profile, preset and device entries
 * are dropped, missing settings fall back to defaults, and settings and preset gains are
 * normalized. A preset is written as a name plus a plain gains array, while a profile carries a
 * full sound state.
 */
package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.SoundStateJson
import io.ellelio.pegel.audio.Tuning
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Encodes and parses Pegel's shareable files: a full backup or a single
 * profile. A preset becomes gains-only; everything else is the profile shape.
 */
object BackupCodec {

    /**
     * open compares these header values on every read, so changing one makes existing files fail
     * as NotPegel or WrongKind.
     */
    private const val APP = "pegel"
    private const val KIND_BACKUP = "backup"
    private const val KIND_PROFILE = "profile"

    fun encode(d: BackupData): String = header(KIND_BACKUP).apply {
        put(
            "settings",
            JSONObject().apply {
                put("enabled", d.settings.enabled)
                put("mode", d.settings.mode.name)
                put("bassCutoffHz", d.settings.tuning.bassCutoffHz)
                put("bassMaxDb", d.settings.tuning.bassMaxDb)
                put("loudnessMaxDb", d.settings.tuning.loudnessMaxDb)
                put("showReverb", d.settings.showReverb)
                put("showBalance", d.settings.showBalance)
                put("frameDurationMs", d.settings.frameDurationMs)
                put("startOnBoot", d.settings.startOnBoot)
            },
        )
        put("working", SoundStateJson.toJson(d.working))
        // No active profile is written as JSON null, which text() reads back as no value rather
        // than the string "null".
        put("activeProfile", d.activeProfile ?: JSONObject.NULL)
        put("profiles", JSONArray().apply { d.profiles.forEach { put(profileJson(it.name, it.state)) } })
        put(
            "presets",
            JSONArray().apply {
                d.presets.forEach {
                    // A preset keeps only its name and gain list; decode rebuilds a default
                    // SoundState around those gains to normalize them.
                    put(JSONObject().put("name", it.name).put("gains", JSONArray().apply { it.gainsDb.forEach { g -> put(g.toDouble()) } }))
                }
            },
        )
        put(
            "devices",
            JSONArray().apply {
                d.devices.forEach {
                    put(
                        JSONObject()
                            .put("key", it.key)
                            .put("label", it.label)
                            .put("profile", it.profile ?: JSONObject.NULL)
                            .apply {
                                // type and suggestion are left out when null rather than written
                                // as null; text() treats an absent key the same way.
                                it.type?.let { t -> put("type", t) }
                                it.suggestion?.let { s -> put("suggestion", s) }
                            },
                    )
                }
            },
        )
    }.toString(2)

    /**
     * The mapping body runs only when open succeeds; any header failure passes through unchanged.
     */
    fun decode(text: String): Result<BackupData> = open(text, KIND_BACKUP).map { root ->
        val s = root.optJSONObject("settings") ?: JSONObject()
        // A default Settings supplies the fallback for each setting that is missing or has the
        // wrong JSON type.
        val d = Settings()
        BackupData(
            profiles = root.objects("profiles").mapNotNull { it.profileOf() },
            presets = root.objects("presets").mapNotNull { p ->
                val name = SoundRepository.cleanName(p.optString("name")) ?: return@mapNotNull null
                // A preset whose name cleanName rejects, or whose gains cannot be read, is skipped
                // instead of failing the whole backup.
                val gains = SoundStateJson.gains(p.optJSONArray("gains")) ?: return@mapNotNull null
                BackupPreset(name, SoundState(gainsDb = gains).normalized().gainsDb)
            },
            devices = root.objects("devices").mapNotNull { v ->
                val key = v.optString("key").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                BackupDevice(
                    key = key,
                    label = v.optString("label"),
                    profile = v.text("profile"),
                    type = v.text("type"),
                    suggestion = v.text("suggestion"),
                )
            },
            settings = Settings(
                enabled = s.optBoolean("enabled", d.enabled),
                mode = s.optString("mode").let { name -> SessionMode.entries.find { it.name == name } ?: d.mode },
                tuning = Tuning(
                    bassCutoffHz = s.optInt("bassCutoffHz", d.tuning.bassCutoffHz),
                    bassMaxDb = s.optInt("bassMaxDb", d.tuning.bassMaxDb),
                    loudnessMaxDb = s.optInt("loudnessMaxDb", d.tuning.loudnessMaxDb),
                ),
                showReverb = s.optBoolean("showReverb", d.showReverb),
                showBalance = s.optBoolean("showBalance", d.showBalance),
                frameDurationMs = s.optInt("frameDurationMs", d.frameDurationMs),
                startOnBoot = s.optBoolean("startOnBoot", d.startOnBoot),
            ).normalized(),
            working = root.optJSONObject("working")?.let(SoundStateJson::fromJson) ?: SoundState(),
            activeProfile = root.text("activeProfile"),
        )
    }

    fun encodeProfile(name: String, s: SoundState): String =
        header(KIND_PROFILE).put("profile", profileJson(name, s)).toString(2)

    /**
     * mapCatching turns the thrown exception into a failure, so a profile file without a usable
     * profile entry reports NotPegel.
     */
    fun decodeProfile(text: String): Result<BackupProfile> =
        open(text, KIND_PROFILE).mapCatching { root ->
            root.optJSONObject("profile")?.profileOf() ?: throw BackupException(BackupError.NotPegel)
        }

    private fun header(kind: String): JSONObject =
        JSONObject().put("app", APP).put("format", BACKUP_FORMAT).put("kind", kind)

    private fun profileJson(name: String, s: SoundState): JSONObject =
        JSONObject().put("name", name).put("state", SoundStateJson.toJson(s))

    private fun JSONObject.profileOf(): BackupProfile? {
        // Returning null lets callers drop the entry with mapNotNull.
        val name = SoundRepository.cleanName(optString("name")) ?: return null
        val state = optJSONObject("state") ?: return null
        return BackupProfile(name, SoundStateJson.fromJson(state))
    }

    /**
     * Refuse anything that isn't one of ours, of this kind, at a format this
     * build understands. A newer format is reported as such rather than as
     * foreign.
     */
    private fun open(text: String, kind: String): Result<JSONObject> {
        fun <T> fail(e: BackupError): Result<T> = Result.failure(BackupException(e))
        if (text.isBlank()) return fail(BackupError.Empty)
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return fail(BackupError.NotJson)
        }
        if (root.optString("app") != APP) return fail(BackupError.NotPegel)
        // Only an integer format passes; a quoted or fractional format value is treated as not
        // ours.
        val format = root.opt("format") as? Int ?: return fail(BackupError.NotPegel)
        // For example, a file at BACKUP_FORMAT + 1 yields NewerFormat carrying that number, while
        // any lower format is reported as foreign.
        if (format > BACKUP_FORMAT) return fail(BackupError.NewerFormat(format))
        if (format < BACKUP_FORMAT) return fail(BackupError.NotPegel)
        // The kind is checked last, so a valid profile file passed to decode reports WrongKind
        // rather than NotPegel.
        if (root.optString("kind") != kind) return fail(BackupError.WrongKind)
        return Result.success(root)
    }

    private fun JSONObject.objects(key: String): List<JSONObject> {
        val a = optJSONArray(key) ?: return emptyList()
        // Array elements that are not objects are skipped silently; a missing array yields an
        // empty list.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /** An absent or null field is "no value", never the literal string "null". */
    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
}
