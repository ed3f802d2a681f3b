/*
 * Wraps the view model's player detach as a no-argument callback.
 */
package io.ellelio.pegel.ui.sound

internal class DetachPlayers(
    private val viewModel: SoundViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.detachPlayers()
    }
}
