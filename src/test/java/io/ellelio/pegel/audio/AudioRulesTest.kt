/*
 * Unit tests for the pure audio rules and the effect engine, run without Android. The planning
 * tests give planFor a SoundState and a Tuning and check the channel gains, headroom and
 * virtualizer strength it derives. Other tests cover normalization, curve sampling, preset
 * grouping and lenient JSON. The engine tests swap real effect chains for FakeChain objects built
 * by Factory. A test can then read each chain's received plans and whether it was released, and
 * can fire its onControlLost callback by hand. The engine calls in each test come in the order its
 * assertions rely on.
 */
package io.ellelio.pegel.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioRulesTest {
    /**
     * Records every plan passed to apply and ignores the enabled flag. It reports all three
     * effects as available unless refuseReverb is set. The engine sets onControlLost, and the test
     * invokes it directly.
     */
    private class FakeChain(override val sessionId: Int, val refuseReverb: Boolean = false) : EffectChain {
        override val status = ChainStatus(dynamics = true, virtualizer = true, reverb = !refuseReverb)
        val plans = mutableListOf<ChainPlan>()
        var released = false
        override fun apply(plan: ChainPlan, enabled: Boolean) { plans += plan }
        override fun release() { released = true }
        override var onControlLost: (() -> Unit)? = null
    }

    /**
     * Keeps each chain it makes under its session id, in creation order, so a test can reach the
     * chain for any session. The global session gets a chain without reverb, or null when
     * refuseGlobal is set, so the engine cannot get the global mix.
     */
    private class Factory(var refuseGlobal: Boolean = false) : EffectChainFactory {
        val made = LinkedHashMap<Int, FakeChain>()
        override fun create(sessionId: Int): EffectChain? =
            if (sessionId == GLOBAL_SESSION && refuseGlobal) null
            else FakeChain(sessionId, refuseReverb = sessionId == GLOBAL_SESSION).also { made[sessionId] = it }
    }

    @Test
    fun planTakesThePeakBoostWithTheBassShelfAsHeadroom() {
        // Ten gains, one per band, with a 10 dB peak in band 2 and no cuts.
        val gains = listOf(0f, 4f, 10f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        val state = SoundState(gainsDb = gains, bassOn = true, bassStrength = 0.5f)
        val plan = planFor(state, Tuning(bassCutoffHz = 80, bassMaxDb = 15))
        // Bass 7.5 dB lands on the bands that start below 80 Hz (bands 0 and 1): 4 + 7.5 beats 10.
        assertEquals(7.5f, plan.bassGainDb, 0.001f)
        // The cutoff from Tuning is carried into the plan unchanged, as a float.
        assertEquals(80f, plan.bassCutoffHz)
        assertEquals(11.5f, plan.headroomDb, 0.001f)
        // Cuts alone never raise the input gain.
        assertEquals(0f, planFor(SoundState(gainsDb = List(10) { -6f }), Tuning()).headroomDb)
        // An equaliser switched off plans a flat curve.
        assertEquals(List(10) { 0f }, planFor(state.copy(eqOn = false), Tuning()).postEqGainsDb)
    }

    @Test
    fun balanceLoudnessAndVirtualizerReachTheInputGains() {
        // Balance 0.5 lowers only the left channel. The expected −6.02 dB equals 20·log10(0.5),
        // and the right channel stays at 0 dB. With the virtualizer off, the plan has no strength.
        val plan = planFor(
            SoundState(balance = 0.5f, loudnessOn = true, loudnessStrength = 0.5f, virtualizerOn = false),
            Tuning(loudnessMaxDb = 20),
        )
        assertEquals(-6.02f, plan.leftGainDb, 0.01f)
        assertEquals(0f, plan.rightGainDb)
        assertNull(plan.virtualizerStrength)
        // The expected 10 dB on both channels is half of loudnessMaxDb 20. It is added on top of
        // the balance gain, so left gets 10 − 6.02 and right gets 10.
        val (left, right) = inputGainsDb(plan)
        assertEquals(10f - 6.02f, left, 0.01f)
        assertEquals(10f, right, 0.01f)
        // Full balance to one side floors the other channel instead of reaching minus infinity.
        assertEquals(BALANCE_FLOOR_DB, planFor(SoundState(balance = -1f), Tuning()).rightGainDb)
        // A virtualizer strength of 0.7 comes out as 700, scaled by 1000.
        assertEquals(700, planFor(SoundState(virtualizerOn = true, virtualizerStrength = 0.7f), Tuning()).virtualizerStrength)
    }

    @Test
    fun stateAndTuningAreSnappedIntoRange() {
        // Normalizing snaps 3.3 to 3.5, clamps 20 to 12 and turns NaN into 0. It pads the list to
        // ten bands, clamps bassStrength 2 to 1 and replaces a NaN balance with 0.
        val s = SoundState(gainsDb = listOf(3.3f, 20f, Float.NaN), bassStrength = 2f, balance = Float.NaN).normalized()
        assertEquals(listOf(3.5f, 12f, 0f) + List(7) { 0f }, s.gainsDb)
        assertEquals(1f, s.bassStrength)
        assertEquals(0f, s.balance)
        // withGain snaps the new value the same way (−4.2 to −4) and clears the preset id. A band
        // index past the last band keeps the preset.
        val edited = SoundState(presetId = "rock").withGain(2, -4.2f)
        assertEquals(-4f, edited.gainsDb[2])
        assertNull(edited.presetId)
        assertEquals("rock", SoundState(presetId = "rock").withGain(10, 3f).presetId)
        // Cutoff 84 goes to 80 and 85 goes to 90. Of the other two values, 99 is clamped down to
        // 30 and 0 is raised to 5.
        assertEquals(Tuning(80, 30, 5), Tuning(84, 99, 0).normalized())
        assertEquals(Tuning(90, 15, 20), Tuning(85, 15, 20).normalized())
    }

    @Test
    fun curveGoesThroughEachGainWithoutOvershoot() {
        val gains = listOf(0f, 6f, 6f, -3f)
        // Seven samples over four gains put each gain on every second sample (0, 2, 4, 6), with
        // one interpolated sample between each pair.
        val samples = curveSamples(gains, 7)
        assertEquals(listOf(0f, 6f, 6f, -3f), listOf(samples[0], samples[2], samples[4], samples[6]))
        // Between two equal points the curve stays flat.
        assertEquals(6f, samples[3])
        assertTrue(samples.all { it in -3f..6f })
        // A single gain gives a flat line of the requested length.
        assertEquals(List(5) { 2f }, curveSamples(listOf(2f), 5))
    }

    @Test
    fun presetsFileIntoTheirGroups() {
        // Built-in presets are grouped by id into TONE, MEDIA or MUSIC. A preset that is not built
        // in counts as OWN, even when its id matches a built-in one.
        assertEquals(PresetGroup.TONE, presetGroup(BUILT_IN_PRESETS.first { it.id == "bass" }))
        assertEquals(PresetGroup.MEDIA, presetGroup(BUILT_IN_PRESETS.first { it.id == "night" }))
        assertEquals(PresetGroup.MUSIC, presetGroup(BUILT_IN_PRESETS.first { it.id == "jazz" }))
        assertEquals(PresetGroup.OWN, presetGroup(Preset("bass", "bass", emptyList(), builtIn = false)))
        assertTrue(BUILT_IN_PRESETS.all { it.gainsDb.size == BAND_COUNT })
    }

    @Test
    fun stateJsonIsLenient() {
        // The state must survive encode and decode unchanged. Missing fields fall back to the
        // defaults, an unknown reverb name becomes NONE, and text that is not JSON gives null
        // rather than an exception.
        val state = SoundState(gainsDb = List(10) { it.toFloat() }, presetId = null, reverb = ReverbRoom.PLATE)
        assertEquals(state, SoundStateJson.decode(SoundStateJson.encode(state)))
        assertEquals(SoundState(), SoundStateJson.decode("{}"))
        assertEquals(ReverbRoom.NONE, SoundStateJson.decode("""{"reverb":"CAVE"}""")!!.reverb)
        assertNull(SoundStateJson.decode("not json"))
    }

    @Test
    fun engineDrivesTheGlobalMixFirstAndFallsBackToPlayers() {
        val factory = Factory()
        // With one player session open, enabling targets the global mix first. The engine's status
        // reports that the fake global chain has no reverb.
        val engine = EffectEngine(factory)
        engine.onSessionOpened(5, "com.player")
        engine.setEnabled(true)
        assertEquals(Target.GlobalMix, engine.state.value.target)
        assertFalse(engine.state.value.status!!.reverb)
        // Losing the global mix hands over to the player sessions.
        factory.made[GLOBAL_SESSION]!!.onControlLost!!()
        assertTrue(factory.made[GLOBAL_SESSION]!!.released)
        assertEquals(Target.Players(listOf("com.player")), engine.state.value.target)
        // A new plan reaches the running chain without a rebuild.
        val plan = planFor(SoundState(gainsDb = List(10) { 1f }), Tuning())
        engine.setPlan(plan)
        assertEquals(plan, factory.made[5]!!.plans.last())
        // Closing the last player session while enabled leaves no target, which counts as failed.
        // shutdown clears the failure.
        engine.onSessionClosed(5)
        assertEquals(Target.None, engine.state.value.target)
        assertTrue(engine.state.value.failed)
        engine.shutdown()
        assertFalse(engine.state.value.failed)
    }

    @Test
    fun engineModesDecideWhatCountsAsFailure() {
        // With the global chain refused, PLAYERS_ONLY with no sessions open counts as waiting, not
        // failed.
        val factory = Factory(refuseGlobal = true)
        val engine = EffectEngine(factory)
        engine.setMode(SessionMode.PLAYERS_ONLY)
        engine.setEnabled(true)
        assertEquals(EngineState(Target.None, null, failed = false), engine.state.value)
        // Opening MAX_PLAYER_SESSIONS + 1 sessions, with ids from 1 upward, evicts session 1 and
        // releases its chain.
        for (id in 1..MAX_PLAYER_SESSIONS + 1) engine.onSessionOpened(id, "p$id")
        // The oldest session goes once more than the limit are open.
        assertEquals((2..MAX_PLAYER_SESSIONS + 1).map { "p$it" }, (engine.state.value.target as Target.Players).packages)
        assertTrue(factory.made[1]!!.released)
        // Switching to GLOBAL_ONLY while the global session is refused fails the engine and
        // releases every player chain.
        engine.setMode(SessionMode.GLOBAL_ONLY)
        assertTrue(engine.state.value.failed)
        assertTrue((2..MAX_PLAYER_SESSIONS + 1).all { factory.made[it]!!.released })
    }
}
