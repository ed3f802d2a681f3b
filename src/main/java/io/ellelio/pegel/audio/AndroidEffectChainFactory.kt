package io.ellelio.pegel.audio

/**
 * Builds the production chain on a session.
 */
internal class AndroidEffectChainFactory(
    private val frameDurationMs: () -> Float = { 10f },
) : EffectChainFactory {
    // The supplier is read on every create, so a new frame duration applies only to chains created
    // afterwards.
    override fun create(sessionId: Int): EffectChain? =
        AndroidEffectChain.create(sessionId, frameDurationMs())
}
