/*
 * Tests for the pure builders behind the sound and profiles screens. buildSoundUi turns the
 * settings, working state, active profile and engine state into what the sound screen shows.
 * buildProfileRows and buildDeviceRows turn stored profiles and devices into list rows. busy
 * switches on the equaliser, bass, virtualizer and balance together, so each test can see which of
 * them the builder keeps. The label tests check how band frequencies and gains are formatted,
 * including for another locale.
 */
package io.ellelio.pegel.ui

import io.ellelio.pegel.audio.ChainStatus
import io.ellelio.pegel.audio.EngineState
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Target
import io.ellelio.pegel.data.DeviceEntity
import io.ellelio.pegel.data.Profile
import io.ellelio.pegel.data.Settings
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.OutputDevice
import io.ellelio.pegel.ui.profiles.buildDeviceRows
import io.ellelio.pegel.ui.profiles.buildProfileRows
import io.ellelio.pegel.ui.sound.ActiveEffect
import io.ellelio.pegel.ui.sound.Notice
import io.ellelio.pegel.ui.sound.ProfileLabel
import io.ellelio.pegel.ui.sound.bandLabel
import io.ellelio.pegel.ui.sound.buildSoundUi
import io.ellelio.pegel.ui.sound.gainLabel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UiRulesTest {
    private val on = Settings(enabled = true)
    private val busy = SoundState(gainsDb = List(10) { 3f }, bassOn = true, virtualizerOn = true, balance = 0.2f)

    @Test
    fun soundUiShowsOneNoticeByRank() {
        // Only the settings, the engine state and the flag passed as allowed change between the
        // calls below.
        fun notice(settings: Settings, engine: EngineState, allowed: Boolean) =
            buildSoundUi(settings, busy, emptyList(), null, false, engine, allowed).notice
        val noEq = EngineState(Target.GlobalMix, ChainStatus(dynamics = false, virtualizer = true, reverb = true))
        // A failed engine outranks a chain without the equaliser, which outranks the allowed flag
        // being false. When the app is disabled, there is no notice at all.
        assertEquals(Notice.ENGINE_FAILED, notice(on, EngineState(failed = true), false))
        assertEquals(Notice.EQ_UNAVAILABLE, notice(on, noEq, false))
        assertEquals(Notice.NOTIFICATIONS_OFF, notice(on, EngineState(), false))
        assertNull(notice(Settings(enabled = false), EngineState(failed = true), false))
    }

    @Test
    fun soundUiCountsOnlyEffectsTheChainCanRun() {
        // With neither dynamics nor reverb available, only the virtualizer counts and the headroom
        // is 0. The profile label is Named, carrying the flag passed before the engine state.
        val noEq = EngineState(Target.GlobalMix, ChainStatus(dynamics = false, virtualizer = true, reverb = false))
        val ui = buildSoundUi(on, busy, emptyList(), Profile(1, "Rock", busy), true, noEq, true)
        assertEquals(listOf(ActiveEffect.VIRTUALIZER), ui.effects)
        assertEquals(0f, ui.headroomDb)
        assertEquals(false, ui.reverbAvailable)
        assertEquals(ProfileLabel.Named("Rock", true), ui.profileLabel)
        // With no chain status yet, every switched-on effect counts. The headroom is busy's 3 dB
        // peak plus the default 7.5 dB bass shelf.
        val unknown = buildSoundUi(on, busy, emptyList(), null, false, EngineState(), true)
        assertEquals(listOf(ActiveEffect.EQUALIZER, ActiveEffect.BASS, ActiveEffect.VIRTUALIZER, ActiveEffect.BALANCE), unknown.effects)
        assertEquals(3f + 7.5f, unknown.headroomDb)
        // When the app is disabled, no effect counts, and a missing profile reads as Unsaved.
        val off = buildSoundUi(Settings(), busy, emptyList(), null, false, EngineState(), true)
        assertEquals(emptyList<ActiveEffect>(), off.effects)
        assertEquals(ProfileLabel.Unsaved, off.profileLabel)
    }

    @Test
    fun profileAndDeviceRowsMarkWhatIsActiveAndBound() {
        val rock = Profile(1, "Rock", SoundState())
        val jazz = Profile(2, "Jazz", SoundState())
        val devices = listOf(
            DeviceEntity("USB:dac", "dac", 2, 0),
            DeviceEntity("SPEAKER", "", 1, 0),
            DeviceEntity("BLUETOOTH:Buds", "Buds", null, 0),
        )
        // With profile 2 active and the flag true, only Jazz is marked modified. Each profile row
        // lists the devices whose profile id points to it.
        val rows = buildProfileRows(listOf(rock, jazz), 2, true, devices)
        assertEquals(listOf(false, true), rows.map { it.modified })
        assertEquals(listOf("SPEAKER"), rows[0].boundTo.map { it.key })
        // The connected output has no stored row, so a row is added for it. The expected order
        // puts the speaker first and the other keys alphabetically. Only the speaker cannot be
        // forgotten, and only the connected output is marked connected.
        val deviceRows = buildDeviceRows(devices, OutputDevice(DeviceKind.WIRED, "Jack"))
        assertEquals(listOf("SPEAKER", "BLUETOOTH:Buds", "USB:dac", "WIRED:Jack"), deviceRows.map { it.key })
        assertEquals(1L, deviceRows[0].profileId)
        assertEquals(listOf(false, true, true, true), deviceRows.map { it.forgettable })
        assertEquals(listOf(false, false, false, true), deviceRows.map { it.connected })
    }

    @Test
    fun labelsFormatBandsAndGains() {
        // bandLabel drops the fraction and writes thousands with a k. gainLabel shows negative
        // zero as "0" and puts a plus sign on boosts. For the German locale it uses a decimal
        // comma and the minus sign U+2212.
        assertEquals("31", bandLabel(31.25f))
        assertEquals("16k", bandLabel(16_000f))
        assertEquals("0", gainLabel(-0f))
        assertEquals("+3", gainLabel(3f))
        assertEquals("\u22122,5", gainLabel(-2.5f, Locale.GERMANY))
    }
}
