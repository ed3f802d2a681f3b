package io.ellelio.pegel.audio

/**
 * When create returns null, the engine forgets that player session.
 */
fun interface EffectChainFactory {
    /** Liefert `null`, wenn für die Session keine Kette angelegt werden kann. */
    fun create(sessionId: Int): EffectChain?
}
