package io.ellelio.pegel.audio

/**
 * Für die Bar: welche Effekte die Kette bereitstellt.
 */
data class ChainStatus(
    val dynamics: Boolean,
    val virtualizer: Boolean,
    val reverb: Boolean,
)
