package io.ellelio.pegel.audio

/**
 * Preset library with the built-in presets.
 *
 * Four groups by purpose: tone presets, music genres, media tunings and own
 * presets (everything that is not built in).
 */

/** The 10 graphic-EQ bands (31.25 Hz … 16 kHz, octave spacing). */
val BAND_CENTERS_HZ: List<Float> = List(BAND_COUNT) { 31.25f * (1 shl it) }

/** Tone presets. */
private val TONE = setOf("flat", "bass", "treble", "vshape")

/** Media tunings. */
private val MEDIA = setOf("speech", "movie", "gaming", "night")

/**
 * Each row lists ten gains in dB, lowest band first, matching BAND_CENTERS_HZ; the ID doubles as
 * the display name.
 */
val BUILT_IN_PRESETS: List<Preset> = listOf(
    // ── Tone ──
    builtIn("flat",      0,  0,  0,  0,  0,  0,  0,  0,  0,  0),
    builtIn("bass",      6,  5,  4,  2,  0,  0,  0,  0,  0,  0),
    builtIn("treble",    0,  0,  0,  0,  0,  0,  2,  4,  5,  6),
    builtIn("vshape",    6,  4,  2,  0, -2, -2,  0,  2,  4,  6),

    // ── Music (genres) ──
    builtIn("pop",       -1, 0,  2,  3,  4,  3,  1,  0, -1, -1),
    builtIn("rock",      5,  4,  2,  0, -1, -1,  1,  3,  4,  5),
    builtIn("metal",     4,  3,  0, -2, -3,  0,  2,  4,  4,  3),
    builtIn("hiphop",    6,  5,  3,  1, -1, -1,  1,  0,  2,  3),
    builtIn("rnb",       5,  5,  3,  1, -1, -1,  1,  2,  2,  2),
    builtIn("electronic", 5, 4,  2,  0, -2,  1,  0,  2,  4,  5),
    builtIn("techno",     6, 5,  3,  0, -2, -2,  0,  1,  3,  3),
    builtIn("house",      5, 4,  3,  1,  0, -1,  0,  2,  3,  3),
    builtIn("dnb",        6, 4,  1, -1, -1,  0,  1,  2,  4,  4),
    builtIn("jazz",       3, 2,  1,  2, -1, -1,  0,  1,  2,  3),
    builtIn("lounge",     2, 2,  1,  0,  0,  0,  1,  1,  2,  2),
    builtIn("classical",  4, 3,  2,  1,  0,  0,  0,  1,  2,  3),
    builtIn("acoustic",   3, 3,  2,  1,  1,  1,  2,  3,  2,  1),
    builtIn("vocal",     -2, -2, -1,  1,  3,  4,  4,  3,  1,  0),

    // ── Media (film / game tunings) ──
    builtIn("speech",    -4, -3, -1,  1,  3,  4,  4,  2,  0, -2),
    builtIn("movie",     4,  3,  1,  0,  0,  1,  2,  2,  2,  1),
    builtIn("gaming",    3,  2,  0, -1,  0,  1,  3,  4,  4,  2),
    builtIn("night",    -5, -3, -1,  0,  1,  2,  2,  1,  0, -1),

)

/**
 * Takes Number so integer literals can be written directly; the gains are not clamped or counted
 * here, and withPreset normalizes them later.
 */
private fun builtIn(id: String, vararg db: Number) =
    Preset(id, id, db.map { it.toFloat() }, builtIn = true)

/** The group a preset is filed under. */
fun presetGroup(p: Preset): PresetGroup = when {
    // Checked first, so an own preset that reuses a built-in ID such as "bass" still files under
    // OWN.
    !p.builtIn -> PresetGroup.OWN
    p.id in TONE -> PresetGroup.TONE
    // Any other built-in ID falls through to MUSIC, so a new genre needs no set entry.
    p.id in MEDIA -> PresetGroup.MEDIA
    else -> PresetGroup.MUSIC
}
