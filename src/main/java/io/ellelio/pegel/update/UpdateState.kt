package io.ellelio.pegel.update

/** What [UpdateInstaller] is doing; rendered by the update section in settings. */
sealed interface UpdateState {
    /** Nothing checked yet, or the last result was dismissed. */
    data object Idle : UpdateState

    data object Checking : UpdateState

    /** The newest release is not newer than the installed version. */
    data object UpToDate : UpdateState

    /** The repository has no release at all. */
    data object NoRelease : UpdateState

    data class Available(val release: Release) : UpdateState

    /** [progress] is the fraction downloaded, or null when the download's length is unknown. */
    data class Downloading(val release: Release, val progress: Float?) : UpdateState

    /** The download is being checked against the release's SHA-256 digest. */
    data class Verifying(val release: Release) : UpdateState

    /** The user has to allow installing packages; installing again continues once allowed. */
    data class AwaitingPermission(val release: Release) : UpdateState

    /** The APK has been handed to the system installer. */
    data class Installing(val release: Release) : UpdateState

    /**
     * [release] is the release that was being installed, or null when the check itself failed; it
     * decides whether a retry installs again or checks again.
     */
    data class Failed(val reason: UpdateFailure, val release: Release?) : UpdateState
}

enum class UpdateFailure {
    /** The host couldn't be reached or answered with an error. */
    NETWORK,

    /** The download didn't match the release's digest, or the release published none. */
    CHECKSUM,

    /** The release or its APK is gone. */
    NO_RELEASE,

    /** The system installer refused the APK. */
    INSTALL,
}
