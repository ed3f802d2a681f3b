package io.ellelio.pegel.audio

/** Session-ID des globalen Ausgabe-Mix. */
const val GLOBAL_SESSION = 0

/**
 * Eine Effektkette auf einer Audio-Session. `onControlLost` wird gerufen,
 * wenn die Kette die Kontrolle über ihre Session verliert.
 */
interface EffectChain {
    val sessionId: Int
    val status: ChainStatus
    fun apply(plan: ChainPlan, enabled: Boolean)
    fun release()

    /**
     * The engine sets this when it attaches a chain and clears it before release, so releasing
     * never calls back.
     */
    var onControlLost: (() -> Unit)?
}
