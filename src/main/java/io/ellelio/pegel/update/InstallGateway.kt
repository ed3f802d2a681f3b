package io.ellelio.pegel.update

import java.io.File

/**
 * The platform part of installing an update, kept behind an interface so [UpdateInstaller] can run
 * without a real package installer.
 */
interface InstallGateway {
    /** Whether the user has allowed this app to install packages. */
    fun canInstallPackages(): Boolean

    /** Opens the screen where the user allows it. Returns false when no screen could be opened. */
    fun openInstallPermissionSettings(): Boolean

    /**
     * Hands [apk] to the system installer. Blocks while the file is copied; throws when that
     * fails. The installer finishes on its own later; [onFailed] is called if it reports failure
     * afterwards (for example when the user cancels its confirmation).
     */
    fun install(apk: File, onFailed: () -> Unit)
}
