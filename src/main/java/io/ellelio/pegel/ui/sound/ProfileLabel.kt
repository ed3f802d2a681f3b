package io.ellelio.pegel.ui.sound

/** Label for the current settings: either a named profile or unsaved settings. */
sealed interface ProfileLabel {
    data object Unsaved : ProfileLabel

    /**
     * Data class, so equal name and modified compare equal.
     */
    data class Named(val name: String, val modified: Boolean) : ProfileLabel
}
