package io.ellelio.pegel.ui.sound

/** Which effect panel is open. BALANCE is a control rather than an effect, but is listed alongside them. */
enum class ActiveEffect { EQUALIZER, BASS, LOUDNESS, VIRTUALIZER, REVERB, BALANCE }
