/*
 * Exposes setGain as an (Int, Float) callback forwarding both arguments unchanged.
 */
package io.ellelio.pegel.ui.sound

internal class SetGain(
    private val viewModel: SoundViewModel,
) : (Int, Float) -> Unit {
    override fun invoke(
        idx: Int,
        g: Float,
    ) {
        viewModel.setGain(idx, g)
    }
}
