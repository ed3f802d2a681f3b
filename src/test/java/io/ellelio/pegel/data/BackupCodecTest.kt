/*
 * Tests for the backup codec. Full backups and single profiles are encoded to text and decoded
 * back into Result values. Each refusal comes as a BackupException that carries a BackupError.
 * errorOf unwraps that error, and throws if decoding did not fail with a BackupException. The last
 * test covers name cleaning in SoundRepository and the file names used for sharing.
 */
package io.ellelio.pegel.data

import io.ellelio.pegel.audio.SessionMode
import io.ellelio.pegel.audio.SoundState
import io.ellelio.pegel.audio.Tuning
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupCodecTest {
    private fun errorOf(result: Result<*>) = (result.exceptionOrNull() as BackupException).error

    @Test
    fun backupSurvivesTheRoundTrip() {
        val data = BackupData(
            profiles = listOf(BackupProfile("Rock", SoundState(gainsDb = List(10) { 2f }, presetId = null))),
            presets = listOf(BackupPreset("Mine", List(10) { -1.5f })),
            devices = listOf(BackupDevice("BLUETOOTH:Aria", "Aria", "Rock", type = "HEADPHONES", suggestion = "done")),
            settings = Settings(enabled = true, mode = SessionMode.PLAYERS_ONLY, tuning = Tuning(120, 10, 25), showReverb = true, frameDurationMs = 20),
            working = SoundState(bassOn = true),
            activeProfile = "Rock",
        )
        assertEquals(data, BackupCodec.decode(BackupCodec.encode(data)).getOrThrow())
        // Encoding trims the profile name, so " Rock " decodes as "Rock".
        val profile = BackupCodec.decodeProfile(BackupCodec.encodeProfile(" Rock ", SoundState())).getOrThrow()
        assertEquals(BackupProfile("Rock", SoundState()), profile)
    }

    @Test
    fun eachRefusalHasItsOwnReason() {
        // Blank text is Empty and unparsable text is NotJson. A wrong app name, or a format given
        // as a string instead of a number, is NotPegel. A matching header of the other kind is
        // WrongKind.
        assertEquals(BackupError.Empty, errorOf(BackupCodec.decode("  ")))
        assertEquals(BackupError.NotJson, errorOf(BackupCodec.decode("{nope")))
        assertEquals(BackupError.NotPegel, errorOf(BackupCodec.decode("""{"app":"other","format":1,"kind":"backup"}""")))
        assertEquals(BackupError.NotPegel, errorOf(BackupCodec.decode("""{"app":"pegel","format":"1","kind":"backup"}""")))
        // A newer format is reported as such, whatever its kind.
        assertEquals(BackupError.NewerFormat(3), errorOf(BackupCodec.decode("""{"app":"pegel","format":3,"kind":"profile"}""")))
        val profileFile = BackupCodec.encodeProfile("A", SoundState())
        assertEquals(BackupError.WrongKind, errorOf(BackupCodec.decode(profileFile)))
        assertEquals(BackupError.WrongKind, errorOf(BackupCodec.decodeProfile("""{"app":"pegel","format":1,"kind":"backup"}""")))
        // A profile header with no profile fields after it is refused as NotPegel.
        assertEquals(BackupError.NotPegel, errorOf(BackupCodec.decodeProfile("""{"app":"pegel","format":1,"kind":"profile"}""")))
    }

    @Test
    fun decodingRepairsWhatItCan() {
        // This text breaks several rules. frameDurationMs 5 is raised to FRAME_MIN_MS, cutoff 84
        // snaps to 80 and an unknown mode becomes AUTO. The blank-named preset is dropped, and the
        // 30 dB gain is clamped to 12 and padded to ten bands. The device with an empty key is
        // dropped, and the other one gets an empty name and a null profile.
        val d = BackupCodec.decode(
            """{"app":"pegel","format":1,"kind":"backup","settings":{"frameDurationMs":5,"bassCutoffHz":84,"mode":"NEW"},
               "presets":[{"name":"  ","gains":[1]},{"name":"Ok","gains":[30]}],"devices":[{"key":""},{"key":"USB:x","profile":null}],
               "activeProfile":null}""",
        ).getOrThrow()
        assertEquals(Settings.FRAME_MIN_MS, d.settings.frameDurationMs)
        assertEquals(80, d.settings.tuning.bassCutoffHz)
        assertEquals(SessionMode.AUTO, d.settings.mode)
        assertEquals(listOf(BackupPreset("Ok", listOf(12f) + List(9) { 0f })), d.presets)
        assertEquals(listOf(BackupDevice("USB:x", "", null)), d.devices)
        assertEquals(null, d.activeProfile)
    }

    @Test
    fun namesAndFileNamesAreCleaned() {
        // cleanName gives null for a blank name. It shortens long names and trims what is left: 39
        // a's plus " b" come back as the 39 a's.
        assertEquals(null, SoundRepository.cleanName("   "))
        assertEquals("a".repeat(39), SoundRepository.cleanName("a".repeat(39) + " b"))
        // shareFileName turns the slash into an underscore, drops the trailing dot and adds
        // .pegel. It falls back to "profile" when nothing usable is left.
        assertEquals("Bass_Boost.pegel", shareFileName("Bass/Boost."))
        assertEquals("profile.pegel", shareFileName("///"))
    }
}
