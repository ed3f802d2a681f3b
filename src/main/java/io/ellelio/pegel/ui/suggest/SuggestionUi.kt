package io.ellelio.pegel.ui.suggest

import io.ellelio.pegel.data.DeviceEntity
import io.ellelio.pegel.device.DeviceKind
import io.ellelio.pegel.device.DeviceType
import io.ellelio.pegel.device.HeadphoneCatalog
import io.ellelio.pegel.device.OutputDevice

/**
 * What to offer for the [connected] output, judged in one place so the banner and the pickers can never disagree.
 *
 * An output whose record already carries a profile or a suggestion is not offered anything again unless
 * [askAgain] is set.
 */
fun suggestionFor(
        connected: OutputDevice?,
        stored: DeviceEntity?,
        catalog: HeadphoneCatalog?,
        askAgain: Boolean = false,
): Suggestion {
        if (connected == null) return Suggestion.None
        // Without a stored record the output counts as never handled.
        if (!askAgain && (stored?.profileId != null || stored?.suggestion != null)) return Suggestion.None
        // The device's own speaker is not a headphone and has no name to match, so it gets the phone speaker curve.
        if (connected.kind == DeviceKind.SPEAKER) return Suggestion.StartCurve(connected, DeviceType.PHONE_SPEAKER)
        // A stored non-headphone type has nothing to match against in the catalogue.
        val type = DeviceType.of(stored?.type)
        // The stored type is checked before the catalogue, so these outputs get a curve even
        // without a catalogue.
        if (type != null && type != DeviceType.HEADPHONES) return Suggestion.StartCurve(connected, type)
        // Without a catalogue even a known headphone gets no offer, not a model picker.
        if (catalog == null) return Suggestion.None
        val matches = catalog.match(connected.name)
        return if (matches.isNotEmpty()) {
                // A single match leaves the alternatives empty.
                Suggestion.Headphones(connected, matches.first(), matches.drop(1))
        } else if (type == DeviceType.HEADPHONES) {
                Suggestion.PickModel(connected)
        } else {
                // Reached only when no type is stored and nothing matched.
                Suggestion.AskType(connected)
        }
}
