package io.ellelio.pegel.audio

import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.util.Log

/**
 * Three platform effects on one session, applied against the last plan so that
 * only changed values are written. A stage the device refuses is null and is
 * skipped; having no reverb is not an error.
 */
internal class AndroidEffectChain private constructor(
    override val sessionId: Int,
    private var dynamics: DynamicsProcessing?,
    private var virtualizer: Virtualizer?,
    private var reverb: PresetReverb?,
) : EffectChain {
    /**
     * Computed once from the stages present at construction. Release does not change it.
     */
    override val status: ChainStatus = ChainStatus(
        dynamics = dynamics != null,
        virtualizer = virtualizer != null,
        reverb = reverb != null,
    )

    /**
     * Read by the control status listener as well as under the lock in apply.
     */
    @Volatile
    override var onControlLost: (() -> Unit)? = null

    /**
     * The most recently applied plan. While it is null every value differs, so the first apply
     * writes all bands, both input gains and the limiter.
     */
    private var last: ChainPlan? = null
    private var released = false

    init {
        guard("control listener") {
            dynamics?.setControlStatusListener { _, hasControl ->
                if (!hasControl) onControlLost?.invoke()
            }
        }
    }

    @Synchronized
    override fun apply(plan: ChainPlan, enabled: Boolean) {
        // After release every stage is null, so apply does nothing.
        if (released) return
        val previous = last

        // If any dynamics write throws, the remaining dynamics writes are skipped and
        // onControlLost is invoked.
        dynamics?.let { dynamics ->
            if (!guard("dynamics") {
                    // Band 0 takes cutoff and gain together, so a change in either rewrites it.
                    if (previous?.bassCutoffHz != plan.bassCutoffHz ||
                        previous?.bassGainDb != plan.bassGainDb
                    ) {
                        dynamics.setPreEqBandAllChannelsTo(
                            0,
                            DynamicsProcessing.EqBand(true, plan.bassCutoffHz, plan.bassGainDb),
                        )
                        // The second pre-EQ band stays flat at the top of the range.
                        dynamics.setPreEqBandAllChannelsTo(
                            1,
                            DynamicsProcessing.EqBand(true, 20_000f, 0f),
                        )
                    }
                    for (band in 0 until BAND_COUNT) {
                        // The plan needs ten post-EQ gains. A shorter list throws inside the guard
                        // and counts as lost control.
                        if (previous?.postEqGainsDb?.get(band) != plan.postEqGainsDb[band]) {
                            dynamics.setPostEqBandAllChannelsTo(
                                band,
                                DynamicsProcessing.EqBand(
                                    true,
                                    POST_EQ_CUTOFFS_HZ[band],
                                    plan.postEqGainsDb[band],
                                ),
                            )
                        }
                    }
                    // The limiter is constant, so it is written only on the first apply.
                    if (previous == null) dynamics.setLimiterAllChannelsTo(LIMITER)
                    // Loudness, balance and headroom share the per-channel input gain.
                    val (inputLeft, inputRight) = inputGainsDb(plan)
                    val (previousLeft, previousRight) =
                        previous?.let { inputGainsDb(it) } ?: (null to null)
                    if (previousLeft != inputLeft) dynamics.setInputGainbyChannel(0, inputLeft)
                    if (previousRight != inputRight) dynamics.setInputGainbyChannel(1, inputRight)
                    // The effect is switched on or off only after its values are written.
                    if (dynamics.enabled != enabled) dynamics.enabled = enabled
                }
            ) {
                onControlLost?.invoke()
            }
        }

        virtualizer?.let {
            guard("virtualizer") {
                // A null strength disables the virtualizer and leaves the last written strength in
                // place.
                val wanted = enabled && plan.virtualizerStrength != null
                val strength = plan.virtualizerStrength
                // Strength is written only when the device supports it. Enabling still follows the
                // plan either way.
                if (strength != null && strength != previous?.virtualizerStrength &&
                    it.strengthSupported
                ) {
                    it.setStrength(strength.toShort())
                }
                if (it.enabled != wanted) it.enabled = wanted
            }
        }
        reverb?.let {
            guard("reverb") {
                val wanted = enabled && plan.reverb != ReverbRoom.NONE
                // NONE disables the reverb instead of writing PRESET_NONE. Because last then holds
                // NONE, choosing the same room again rewrites its preset. A room chosen while the
                // reverb was off is not written then, so switching it on writes the preset too.
                if (wanted && (plan.reverb != previous?.reverb || !it.enabled)) {
                    it.preset = presetOf(plan.reverb)
                }
                if (it.enabled != wanted) it.enabled = wanted
            }
        }
        last = plan
    }

    @Synchronized
    override fun release() {
        if (released) return
        // Set before the releases, so a second call returns at once even if a release threw.
        released = true
        // A release that throws is logged and swallowed.
        guard("release dynamics") { dynamics?.release() }
        guard("release virtualizer") { virtualizer?.release() }
        guard("release reverb") { reverb?.release() }
        dynamics = null
        virtualizer = null
        reverb = null
    }

    companion object {
        /**
         * Creates the chain on [sessionId]. A stage the device refuses is left out;
         * returns null when no stage could be created.
         */
        fun create(sessionId: Int, frameDurationMs: Float): AndroidEffectChain? {
            // Builder order: variant, channels, pre-EQ on with PRE_EQ_BANDS, multiband compressor
            // off with 0 bands, post-EQ on with 10 bands, limiter on.
            val dyn = attempt("dynamics", sessionId) {
                DynamicsProcessing(
                    PRIORITY,
                    sessionId,
                    DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        CHANNELS,
                        true,
                        PRE_EQ_BANDS,
                        false,
                        0,
                        true,
                        BAND_COUNT,
                        true,
                    ).setPreferredFrameDuration(frameDurationMs).build(),
                )
            }
            val virt = attempt("virtualizer", sessionId) { Virtualizer(PRIORITY, sessionId) }
            val rev = if (sessionId == GLOBAL_SESSION) {
                // No reverb on the global mix session.
                null
            } else {
                attempt("reverb", sessionId) { PresetReverb(PRIORITY, sessionId) }
            }
            if (dyn == null && virt == null && rev == null) return null
            return AndroidEffectChain(sessionId, dyn, virt, rev)
        }

        /**
         * Effect constructors report refusal with runtime exceptions. Each one becomes a null
         * stage.
         */
        private fun <T> attempt(what: String, sessionId: Int, block: () -> T?): T? =
            try {
                block()
            } catch (e: RuntimeException) {
                Log.w(TAG, "$what not available on session $sessionId: $e")
                null
            }

        /**
         * Returns false on failure so the caller can react. Apply treats a failed dynamics stage
         * as lost control.
         */
        private fun guard(what: String, block: () -> Unit): Boolean =
            try {
                block()
                true
            } catch (e: RuntimeException) {
                Log.w(TAG, "$what failed: $e")
                false
            }

        /**
         * In use, enabled, link group 0, 1 ms attack, 60 ms release, ratio 10.
         */
        private val LIMITER = DynamicsProcessing.Limiter(
            true,
            true,
            0,
            1f,
            60f,
            10f,
            LIMITER_THRESHOLD_DB,
            LIMITER_POST_GAIN_DB,
        )

        private fun presetOf(room: ReverbRoom): Short = when (room) {
            ReverbRoom.NONE -> PresetReverb.PRESET_NONE
            ReverbRoom.SMALL_ROOM -> PresetReverb.PRESET_SMALLROOM
            ReverbRoom.MEDIUM_ROOM -> PresetReverb.PRESET_MEDIUMROOM
            ReverbRoom.LARGE_ROOM -> PresetReverb.PRESET_LARGEROOM
            ReverbRoom.MEDIUM_HALL -> PresetReverb.PRESET_MEDIUMHALL
            ReverbRoom.LARGE_HALL -> PresetReverb.PRESET_LARGEHALL
            ReverbRoom.PLATE -> PresetReverb.PRESET_PLATE
        }
    }
}

// Stereo: left and right.
private const val CHANNELS = 2

// Bass shelf plus one flat band.
private const val PRE_EQ_BANDS = 2

// Highest effect priority.
private const val PRIORITY = Int.MAX_VALUE

private const val TAG = "PegelChain"
