/*
 * Wraps the view model's equalizer reset as a no-argument callback.
 */
package io.ellelio.pegel.ui.sound

internal class ResetEqualizer(
    private val viewModel: SoundViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetEqualizer()
    }
}
