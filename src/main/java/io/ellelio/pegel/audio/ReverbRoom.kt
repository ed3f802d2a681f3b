/*
 * Enumerates reverb environments, which the JSON codec stores by constant name.
 */
package io.ellelio.pegel.audio

/** Preset reverb environment. */
enum class ReverbRoom {
    NONE, SMALL_ROOM, MEDIUM_ROOM, LARGE_ROOM, MEDIUM_HALL, LARGE_HALL, PLATE,
}
