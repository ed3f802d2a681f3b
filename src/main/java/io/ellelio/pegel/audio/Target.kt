package io.ellelio.pegel.audio

/**
 * Which audio consumers the equalizer is routed to: the global mix, a list of
 * player packages, or nothing.
 */
sealed interface Target {

    /** Drive the global mix. */
    data object GlobalMix : Target

    /** Drive the listed player packages. An empty list leaves nothing to drive. */
    data class Players(val packages: List<String>) : Target

    /** Drive nothing. */
    data object None : Target
}
