package io.ellelio.pegel.ui.suggest

import io.ellelio.pegel.device.DeviceType
import io.ellelio.pegel.device.HeadphoneModel
import io.ellelio.pegel.device.OutputDevice

/**
 * What Pegel offers for the output that was just connected.
 */
sealed interface Suggestion {
    /** No offer: nothing is connected, the output was already handled, or there is no catalogue to match against. */
    data object None : Suggestion

    /** The catalogue matched the output's name. */
    data class Headphones(
            val device: OutputDevice,
            /** The first catalogue match, the one being offered. */
            val model: HeadphoneModel,
            /** The remaining catalogue matches. */
            val alternatives: List<HeadphoneModel>,
    ) : Suggestion

    /** The output is known to be a headphone but the catalogue has no match — ask which model it is. */
    data class PickModel(val device: OutputDevice) : Suggestion

    /** Neither the kind of output nor a catalogue match is known — ask what kind it is. */
    data class AskType(val device: OutputDevice) : Suggestion

    /** Nothing to fetch, so a starting curve for the output's [type] instead. */
    data class StartCurve(val device: OutputDevice, val type: DeviceType) : Suggestion
}
