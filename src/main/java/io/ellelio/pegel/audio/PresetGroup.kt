package io.ellelio.pegel.audio

/** Die Gruppe, zu der ein Preset gehört. */
enum class PresetGroup { TONE, MUSIC, MEDIA, OWN }
