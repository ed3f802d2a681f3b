/*
 * Tests for matching outputs to headphone models and for the rules that key, rank and classify
 * outputs. A small catalog is parsed from tab-separated lines built by line, including two
 * malformed lines that parsing must skip. The match and search tests run against that catalog, and
 * the suggestion tests pass it to suggestionFor along with stored DeviceEntity rows. The last test
 * checks that every device type except HEADPHONES has a ten-band start curve that already sits on
 * the gain grid.
 */
package io.ellelio.pegel.device

import io.ellelio.pegel.data.DeviceEntity
import io.ellelio.pegel.ui.suggest.Suggestion
import io.ellelio.pegel.ui.suggest.suggestionFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {
    /**
     * Each line holds a name, two text fields, −3 and then ten values of 1. The expected
     * correction of −2 in every band matches 1 plus that −3.
     */
    private fun line(name: String) = "$name\tLab\tover-ear\t-3" + "\t1".repeat(10)

    private val catalog = HeadphoneCatalog.parse(
        listOf(line("Nordik Aria 2"), line("Nordik Aria Pro"), line("Velto Studio 300"), "broken\tline", line("Bad\tx").replace("-3", "y"))
            .joinToString("\n"),
    )

    @Test
    fun catalogueMatchesByRankAndSearchesByTerms() {
        // An exact name gives just that model, and extra words around a name still find it. "Aria"
        // alone, shared by two models, matches nothing. search ignores case and term order, and
        // blank text finds nothing.
        assertEquals(listOf("Nordik Aria 2"), catalog.match("Nordik Aria 2").map { it.name })
        // The bare model name is distinctive enough on its own; a leading "LE" is dropped.
        assertEquals("Velto Studio 300", catalog.match("LE-Studio 300").first().name)
        assertEquals("Nordik Aria Pro", catalog.match("My Nordik Aria Pro (left)").first().name)
        assertTrue(catalog.match("Aria").isEmpty())
        assertEquals(listOf("Nordik Aria 2", "Nordik Aria Pro"), catalog.search("aria NORDIK").map { it.name })
        assertTrue(catalog.search("   ").isEmpty())
        assertEquals(3, catalog.search("o").size)
        assertTrue(HeadphoneCatalog.parse("nothing here").search("n").isEmpty())
        val model = catalog.search("studio").single()
        assertEquals(List(10) { -2f }, model.correctionDb())
    }

    @Test
    fun outputsHaveStableKeysAndAPriority() {
        // A key joins the kind and the trimmed name, except for the speaker, which has its own
        // fixed key. kindOfKey reads the kind back and gives OTHER for an unknown prefix.
        val speaker = OutputDevice(DeviceKind.SPEAKER, "Phone")
        val buds = OutputDevice(DeviceKind.BLUETOOTH, " Buds ")
        assertEquals(OutputDevice.SPEAKER_KEY, speaker.key)
        assertEquals("BLUETOOTH:Buds", buds.key)
        assertEquals(DeviceKind.BLUETOOTH, OutputDevice.kindOfKey(buds.key))
        assertEquals(DeviceKind.OTHER, OutputDevice.kindOfKey("SPEAKERX:1"))
        // pickActive chooses the Bluetooth output over USB and the speaker, and gives null when
        // there are no outputs.
        assertEquals(buds, pickActive(listOf(speaker, OutputDevice(DeviceKind.USB, "Dac"), buds)))
        assertNull(pickActive(emptyList()))
        // deviceName gives an empty name when the name equals the second argument apart from case
        // and surrounding spaces.
        assertEquals("", deviceName(" pixel 9 ", "Pixel 9"))
        // The earpiece maps to no output kind.
        assertNull(kindOf(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
        assertEquals(DeviceKind.BLUETOOTH, kindOf(26))
        assertNull(DeviceType.of("TOASTER"))
    }

    @Test
    fun suggestionFollowsWhatIsKnownAboutTheOutput() {
        val aria = OutputDevice(DeviceKind.BLUETOOTH, "Nordik Aria 2")
        val unknown = OutputDevice(DeviceKind.BLUETOOTH, "Mystery")
        // Builds the stored row for the unknown output, with an optional type, bound profile and
        // suggestion state.
        fun stored(type: String? = null, profile: Long? = null, suggestion: String? = null) =
            DeviceEntity(unknown.key, unknown.name, profile, 0, type, suggestion)
        // With no output the suggestion is None. A catalog match offers Headphones unless it was
        // dismissed, and askAgain brings it back even for a bound output. An unknown output asks
        // for its type, and a stored HEADPHONES type asks for a model. A stored CAR type gets a
        // start curve even without a catalog. The speaker goes straight to its start curve.
        assertEquals(Suggestion.None, suggestionFor(null, null, catalog))
        val match = suggestionFor(aria, null, catalog) as Suggestion.Headphones
        assertEquals("Nordik Aria 2", match.model.name)
        assertEquals(Suggestion.None, suggestionFor(aria, stored(suggestion = "dismissed"), catalog))
        assertTrue(suggestionFor(aria, stored(profile = 1), catalog, askAgain = true) is Suggestion.Headphones)
        assertEquals(Suggestion.AskType(unknown), suggestionFor(unknown, null, catalog))
        assertEquals(Suggestion.PickModel(unknown), suggestionFor(unknown, stored("HEADPHONES"), catalog))
        assertEquals(Suggestion.StartCurve(unknown, DeviceType.CAR), suggestionFor(unknown, stored("CAR"), null))
        assertEquals(Suggestion.None, suggestionFor(unknown, null, null))
        val speaker = OutputDevice(DeviceKind.SPEAKER, "")
        assertEquals(Suggestion.StartCurve(speaker, DeviceType.PHONE_SPEAKER), suggestionFor(speaker, null, catalog))
    }

    @Test
    fun everyOfferedTypeHasAStartCurveOnTheGainGrid() {
        // Every entry except HEADPHONES must have a curve of ten gains that snapGain leaves
        // unchanged. HEADPHONES has no start curve.
        for (type in DeviceType.entries - DeviceType.HEADPHONES) {
            val curve = startCurveDb(type)!!
            assertEquals(10, curve.size)
            assertTrue(curve.all { io.ellelio.pegel.audio.SoundState.snapGain(it) == it })
        }
        assertNull(startCurveDb(DeviceType.HEADPHONES))
    }
}
