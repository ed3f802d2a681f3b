package io.ellelio.pegel.update

import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.update.UpdateState.Available
import io.ellelio.pegel.update.UpdateState.AwaitingPermission
import io.ellelio.pegel.update.UpdateState.Checking
import io.ellelio.pegel.update.UpdateState.Downloading
import io.ellelio.pegel.update.UpdateState.Failed
import io.ellelio.pegel.update.UpdateState.Idle
import io.ellelio.pegel.update.UpdateState.Installing
import io.ellelio.pegel.update.UpdateState.NoRelease
import io.ellelio.pegel.update.UpdateState.UpToDate
import io.ellelio.pegel.update.UpdateState.Verifying
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks for a newer release and installs it: download into [cacheDir], SHA-256 check, hand-over
 * to [gateway]. One step runs at a time; calls made while one runs are ignored.
 *
 * @param scope runs the steps and owns [state]; its dispatcher is the thread state changes are
 *   made on (the main thread in the app).
 * @param io runs the blocking work: network, file and installer calls.
 */
class UpdateInstaller(
    private val source: ReleaseSource,
    private val gateway: InstallGateway,
    private val cacheDir: File,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    private val _state = MutableStateFlow<UpdateState>(Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** The newer release found by the last check; what [install] installs. */
    private var release: Release? = null

    private var job: Job? = null

    private val busy: Boolean get() = job?.isActive == true

    /** Asks the source for the newest release and compares it with the installed version. */
    fun check() {
        if (busy) return
        job = scope.launch {
            _state.value = Checking
            _state.value = try {
                val latest = withContext(io) { source.latest() }
                val newer =
                    latest?.takeIf { compareVersions(it.version, BuildConfig.VERSION_NAME) > 0 }
                release = newer
                when {
                    newer != null -> Available(newer)
                    latest == null -> NoRelease
                    else -> UpToDate
                }
            } catch (e: IOException) {
                release = null
                Failed(UpdateFailure.NETWORK, null)
            }
        }
    }

    /**
     * Installs the release found by [check]. The permission is asked for first, so nothing is
     * downloaded that couldn't be installed; once the user has allowed it, calling this again
     * carries on.
     */
    fun install() {
        val target = release ?: return
        if (busy) return
        if (!gateway.canInstallPackages()) {
            _state.value = AwaitingPermission(target)
            gateway.openInstallPermissionSettings()
            return
        }
        job = scope.launch { _state.value = downloadAndInstall(target) }
    }

    /**
     * Repeats what failed: the installation when a release was being installed, otherwise the
     * check. A vanished APK means the release changed, so that case checks again too.
     */
    fun retry() {
        val failed = _state.value as? Failed ?: return
        if (failed.release != null && failed.reason != UpdateFailure.NO_RELEASE) {
            install()
        } else {
            check()
        }
    }

    /** Hides the current result. */
    fun dismiss() {
        if (!busy) _state.value = Idle
    }

    /** Opens the screen for allowing installs; false when none could be opened. */
    fun openInstallPermissionSettings(): Boolean = gateway.openInstallPermissionSettings()

    /** Runs the download, check and hand-over; returns the state to end in. */
    private suspend fun downloadAndInstall(target: Release): UpdateState {
        val url = target.apkUrl ?: return Failed(UpdateFailure.NO_RELEASE, target)
        val apk = File(cacheDir, APK_NAME)
        _state.value = Downloading(target, null)
        try {
            val found = withContext(io) {
                cacheDir.mkdirs()
                // Progress is published per whole percent, not per buffer, to spare the collectors.
                var shown = -1
                source.download(url, apk) { read, total ->
                    if (total > 0) {
                        val percent = (read * 100 / total).toInt()
                        if (percent != shown) {
                            shown = percent
                            _state.value = Downloading(target, percent / 100f)
                        }
                    }
                }
            }
            if (!found) return Failed(UpdateFailure.NO_RELEASE, target)
            _state.value = Verifying(target)
            val verified = withContext(io) {
                (target.sha256 != null && sha256(apk) == target.sha256).also { ok ->
                    if (!ok) apk.delete()
                }
            }
            if (!verified) return Failed(UpdateFailure.CHECKSUM, target)
        } catch (e: IOException) {
            return Failed(UpdateFailure.NETWORK, target)
        }
        _state.value = Installing(target)
        try {
            withContext(io) { gateway.install(apk) { onInstallFailed(target) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The platform reports a refused session through several exception types
            // (IOException, SecurityException, IllegalArgumentException); all mean the same here.
            return Failed(UpdateFailure.INSTALL, target)
        }
        // Installing, unless the installer already reported a failure (onInstallFailed runs on
        // the main thread as soon as it does): that one must not be overwritten.
        return _state.value
    }

    /**
     * Called by the gateway when the system installer gives up later. Only an installation still
     * shown as running turns into a failure; anything the user started since is left alone.
     */
    private fun onInstallFailed(target: Release) {
        if (_state.value == Installing(target)) _state.value = Failed(UpdateFailure.INSTALL, target)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /** One fixed name, so each download replaces the last instead of piling up. */
        const val APK_NAME = "update.apk"
    }
}
