/*
 * Converts SoundState to and from JSON text: encode serializes via toJson, and decode parses text,
 * passes the object to fromJson and turns parse errors into null. fromJson takes each missing or
 * unreadable field from a default SoundState and then normalizes, so out-of-range values are
 * clamped rather than rejected.
 */
package io.ellelio.pegel.audio

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Lenient JSON (de)serialization for [SoundState]. Decoding yields a
 *  normalized state, or null for malformed JSON. */
object SoundStateJson {
    fun toJson(s: SoundState): JSONObject = JSONObject().apply {
        put("eqOn", s.eqOn)
        // Gains are written as doubles in list order, however many there are; fromJson later pads
        // or trims them to BAND_COUNT through normalized.
        put("gainsDb", JSONArray().also { a -> s.gainsDb.forEach { a.put(it.toDouble()) } })
        // JSONObject.NULL keeps the key present, so fromJson reads it as a cleared preset instead
        // of falling back to the default "flat".
        put("presetId", s.presetId ?: JSONObject.NULL)
        put("bassOn", s.bassOn)
        put("bassStrength", s.bassStrength.toDouble())
        put("loudnessOn", s.loudnessOn)
        put("loudnessStrength", s.loudnessStrength.toDouble())
        put("virtualizerOn", s.virtualizerOn)
        put("virtualizerStrength", s.virtualizerStrength.toDouble())
        // Stored by enum constant name, so renaming a ReverbRoom constant makes previously saved
        // data decode as NONE.
        put("reverb", s.reverb.name)
        put("balance", s.balance.toDouble())
    }

    fun fromJson(o: JSONObject): SoundState {
        val d = SoundState()
        val rawGains = gains(o.optJSONArray("gainsDb"))
        return SoundState(
            eqOn = o.optBoolean("eqOn", d.eqOn),
            gainsDb = rawGains ?: d.gainsDb,
            presetId = if (o.has("presetId")) {
                // A present key holding null or a blank string clears the preset; only an absent
                // key restores "flat".
                if (o.isNull("presetId")) null else o.optString("presetId").takeIf { it.isNotBlank() }
            } else d.presetId,
            bassOn = o.optBoolean("bassOn", d.bassOn),
            bassStrength = o.optDouble("bassStrength", d.bassStrength.toDouble()).toFloat(),
            loudnessOn = o.optBoolean("loudnessOn", d.loudnessOn),
            loudnessStrength = o.optDouble("loudnessStrength", d.loudnessStrength.toDouble()).toFloat(),
            virtualizerOn = o.optBoolean("virtualizerOn", d.virtualizerOn),
            virtualizerStrength = o.optDouble("virtualizerStrength", d.virtualizerStrength.toDouble()).toFloat(),
            reverb = ReverbRoom.entries.firstOrNull { it.name == o.optString("reverb") } ?: ReverbRoom.NONE,
            balance = o.optDouble("balance", d.balance.toDouble()).toFloat(),
        ).normalized()
    }

    /** Reads a gain array; non-numeric entries become 0. */
    fun gains(a: JSONArray?): List<Float>? =
        a?.let { List(it.length()) { i -> it.optDouble(i, 0.0).toFloat() } }

    fun encode(s: SoundState): String = toJson(s).toString()

    fun decode(json: String): SoundState? =
        try {
            fromJson(JSONObject(json))
        } catch (_: JSONException) {
            null
        }
}
