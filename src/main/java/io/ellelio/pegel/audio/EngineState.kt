package io.ellelio.pegel.audio

/** Der Zustand der Engine für die Anzeige der Bar. */
data class EngineState(
    val target: Target = Target.None,
    val status: ChainStatus? = null,
    /** Eingeschaltet, aber keine Kette aktiv, obwohl eine erwartet wird. */
    val failed: Boolean = false,
)
