/*
 * Runs the app's update flow against a release server that a child JVM starts on a free loopback
 * port. The release APKs are written into a temporary folder that the server rereads on every
 * request, so a test can add, damage or delete files between steps. Each test points the app, or
 * an UpdateInstaller built like the app's, at the server's latest-release address. It then runs
 * the main looper until the installer's state flow reaches the expected value. A session callback
 * registered in setUp records each finished installer session. tearDown stops the server and
 * clears the address property, so neither carries into the next test.
 */
package io.ellelio.pegel.update

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ellelio.pegel.BuildConfig
import io.ellelio.pegel.MainActivity
import io.ellelio.pegel.R
import io.ellelio.pegel.app
import io.ellelio.pegel.clearStores
import io.ellelio.pegel.openTab
import io.ellelio.pegel.saveScreen
import io.ellelio.pegel.waitFor
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The self-update against stubs/ReleaseServer.java on 127.0.0.1: once through Settings as a user
 * runs it, then the rules and failures below it through UpdateInstaller, UpdateChecker and
 * UpdateScheduler. Robolectric's shadows stand in for the package installer and notifications.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Gives each test a fresh folder that is deleted afterwards, so releases never carry over.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var releases: File
    /**
     * Null when no server runs, so stopServer does nothing then.
     */
    private var server: Process? = null
    /**
     * Kept after stopServer, so startServer(port) brings the server back on the address an
     * installer built earlier still uses.
     */
    private var port = 0
    private val url get() = "http://127.0.0.1:$port/repos/example-dev/pegel/releases/latest"
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Robolectric's shadow lists the notifications posted, which the tests count and read.
     */
    private val notices get() = shadowOf(notifications)

    /** Sessions the platform installer finished, with their success. */
    private val finished = mutableListOf<Pair<Int, Boolean>>()

    @Before
    fun setUp() {
        clearStores()
        releases = temp.newFolder("releases")
        // The callback runs on the main looper's handler, so finished only grows while that looper
        // runs, as await makes it do.
        app.packageManager.packageInstaller.registerSessionCallback(
            object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) = Unit
                override fun onBadgingChanged(sessionId: Int) = Unit
                override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
                override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
                // Records only the final outcome, paired with its session id.
                override fun onFinished(sessionId: Int, success: Boolean) {
                    finished += sessionId to success
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }

    @After
    fun tearDown() {
        stopServer()
        // Without this, the next test or app start would still query a server that is gone.
        System.clearProperty(ReleaseSource.URL_PROPERTY)
    }

    @Test
    fun settingsInstallsANewerReleaseAndTheRestartSaysSo() {
        val apk = release("1.2.0")
        startServer()
        // Makes the app launched below query this server for releases.
        System.setProperty(ReleaseSource.URL_PROPERTY, url)
        // Installs are not yet permitted, so the first install tap should lead to the permission
        // screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            rule.openTab(R.string.nav_settings)
            rule.onNodeWithText(app.getString(R.string.update_check_now)).performScrollTo().performClick()
            rule.waitFor { shows(app.getString(R.string.update_status_available, "1.2.0")) }

            val install = app.getString(R.string.update_action_install)
            rule.onNodeWithText(install).performScrollTo().performClick()
            rule.onNodeWithText(app.getString(R.string.update_state_permission)).assertExists()
            // nextStartedActivity shows that the tap opened the system screen for allowing unknown
            // sources.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText(install).performScrollTo().performClick()
            // Waits both for the installing state on screen and for the platform's session
            // callback, because they arrive separately.
            rule.waitFor { shows(app.getString(R.string.update_state_installing)) && finished.isNotEmpty() }
            rule.onNodeWithText(app.getString(R.string.update_state_installing)).performScrollTo()
            rule.saveScreen("update")
        }
        // One session, created and committed, for the download that matched the release.
        val session = app.packageManager.packageInstaller.allSessions.single()
        // single() fails on any second session, so exactly one install was made, and it succeeded.
        assertEquals(listOf(session.sessionId to true), finished)
        // The download is kept under cacheDir/update/update.apk and must be byte for byte the
        // served APK.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "update/update.apk").readBytes())

        // The restarted app turns the marker left before the commit into one "updated" notice.
        replacePackage()
        val notice = notices.getNotification(UpdateChecker.ID_UPDATED)
        // The notice names the running VERSION_NAME, as the installed version after the restart.
        assertEquals(app.getString(R.string.update_done_body, BuildConfig.VERSION_NAME), notice.text)
        notifications.cancelAll()
        replacePackage()
        // A second package replacement posts nothing, so the first one used up the marker.
        assertEquals(0, notices.size())
    }

    @Test
    fun checkSaysUpToDateForTheSameVersionAndNoReleaseForNone() {
        // A release carrying the running version counts as no update.
        val same = release(BuildConfig.VERSION_NAME)
        val installer = installer(startServer())
        installer.check()
        // await skips the transient Checking state and returns the first settled one.
        assertEquals(UpdateState.UpToDate, installer.await { it != UpdateState.Checking })
        // With its only APK gone, the server answers 404, which the installer reports as
        // NoRelease.
        same.delete()
        installer.check()
        assertEquals(UpdateState.NoRelease, installer.await { it != UpdateState.Checking })
    }

    @Test
    fun installationFailuresAreShownAndLeaveNoUpdatedNotice() {
        val apk = release("1.2.0")
        // The platform's gateway, with an installer that refuses each session once it is committed.
        val platform = AndroidInstallGateway(app)
        // Delegation hands everything but install to the platform gateway.
        val refusing = object : InstallGateway by platform {
            override fun install(apk: File, onFailed: () -> Unit) {
                platform.install(apk, onFailed)
                // The one session the platform gateway has just committed.
                val session = app.packageManager.packageInstaller.allSessions.single().sessionId
                // Sends a failure status for that session to the app's own package before install
                // returns.
                app.sendBroadcast(
                    Intent("io.ellelio.pegel.update.INSTALL_STATUS").setPackage(app.packageName)
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                )
            }
        }
        val installer = installer(startServer(), refusing)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        installer.check()
        // The release is kept to compare with the one each Failed state carries.
        val release = (installer.await { it is UpdateState.Available } as UpdateState.Available).release

        // Damaged after the check: the download doesn't match the published digest.
        apk.writeBytes(ByteArray(apk.length().toInt()) { 7 })
        installer.install()
        assertEquals(
            UpdateState.Failed(UpdateFailure.CHECKSUM, release),
            installer.await { it is UpdateState.Failed },
        )
        // A checksum failure deletes the download and opens no installer session.
        assertFalse(File(app.cacheDir, "update/update.apk").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        // Repaired and handed over; the platform refuses it before the hand-over has even returned.
        release("1.2.0")
        installer.retry()
        assertEquals(
            UpdateState.Failed(UpdateFailure.INSTALL, release),
            installer.await { it is UpdateState.Failed },
        )
        // A refused install must leave no marker, so a package replacement posts nothing.
        replacePackage()
        assertEquals(0, notices.size())
    }

    @Test
    fun networkFailuresAreRetriedOnceTheServerIsBack() {
        release("1.2.0")
        val installer = installer(startServer())
        // The installer keeps the old address, so the check now hits a closed port.
        stopServer()
        installer.check()
        assertEquals(
            UpdateState.Failed(UpdateFailure.NETWORK, null),
            installer.await { it is UpdateState.Failed },
        )
        // Same port, so the installer's old address reaches the server again.
        startServer(port)
        installer.retry()
        val release = (installer.await { it is UpdateState.Available } as UpdateState.Available).release

        // A failed download is retried as a download, not as a new check.
        stopServer()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        installer.install()
        // The download failed, but the release found by the check is kept with the failure.
        assertEquals(
            UpdateState.Failed(UpdateFailure.NETWORK, release),
            installer.await { it is UpdateState.Failed },
        )
        startServer(port)
        installer.retry()
        installer.await { it is UpdateState.Installing && finished.isNotEmpty() }
        // The retried download went through to a session that finished successfully.
        assertEquals(true, finished.single().second)
    }

    @Test
    fun versionsCompareNumerically() {
        // Compared as numbers, 10 beats 9, whereas "10" would sort before "9" as strings.
        assertTrue(compareVersions("1.10.0", "1.9.5") > 0)
        assertTrue(compareVersions("1.1.0", "1.2") < 0)
        // A missing third part counts as 0, so 1.2 and 1.2.0 are equal.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
    }

    @Test
    fun backgroundCheckNotifiesOnlyOfANewerRelease() {
        release(BuildConfig.VERSION_NAME)
        val source = ReleaseSource(startServer())
        UpdateChecker.check(app, source)
        // The same version as the running app posts no notice.
        assertEquals(0, notices.size())
        release("1.2.0")
        UpdateChecker.check(app, source)
        // A newer release posts exactly one notice, under ID_AVAILABLE.
        assertEquals(1, notices.size())
        assertEquals(
            app.getString(R.string.update_notification_body, "1.2.0"),
            notices.getNotification(UpdateChecker.ID_AVAILABLE).text,
        )
    }

    @Test
    fun schedulerKeepsOneDailyCheck() {
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // The app's start has scheduled it already.
        assertNotNull(jobs.getPendingJob(UpdateScheduler.JOB_ID))
        // Starting from an empty scheduler shows that ensureScheduled itself creates the job.
        jobs.cancelAll()
        UpdateScheduler.ensureScheduled(app)
        val job = jobs.allPendingJobs.single()
        assertEquals(UpdateJobService::class.java.name, job.service.className)
        // One day between runs.
        assertEquals(TimeUnit.DAYS.toMillis(1), job.intervalMillis)
        // Scheduling again would restart the period: the pending job stays as it is.
        UpdateScheduler.ensureScheduled(app)
        // assertSame shows the very same pending job object remains, not a new one with equal
        // settings.
        assertSame(job, jobs.allPendingJobs.single())
    }

    /** Puts a fake APK for [version] into the server's folder. */
    private fun release(version: String) =
        File(releases, "pegel-$version.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }

    /** Starts the release server on [at] (0: any free port); returns its latest-release address. */
    private fun startServer(at: Int = 0): String {
        // Uses the java binary of the JVM running the tests, which can run the single source file
        // directly.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The relative path needs the project root as the working directory, and stderr is passed
        // through to the test output.
        val process = ProcessBuilder(java, "stubs/ReleaseServer.java", releases.path, "$at")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Stored before the address is read, so tearDown can end the process even if reading
        // fails.
        server = process
        // Reading on another thread lets get bound the wait at 60 seconds. A null line means the
        // process ended first.
        val line = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readLine() }
            .get(60, TimeUnit.SECONDS) ?: error("ReleaseServer ended without its address")
        port = Regex("""127\.0\.0\.1:(\d+)""").find(line)!!.groupValues[1].toInt()
        return url
    }

    private fun stopServer() {
        // Waits up to 10 s after destroy, so the port is free before a restart on it.
        server?.apply { destroy(); waitFor(10, TimeUnit.SECONDS) }
        server = null
    }

    /** An installer wired as the app's container wires it, against the server at [url]. */
    private fun installer(url: String, gateway: InstallGateway = AndroidInstallGateway(app)) =
        UpdateInstaller(
            ReleaseSource(url),
            gateway,
            File(app.cacheDir, "update"),
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            Dispatchers.IO,
        )

    /** Runs the main looper until [done] holds for the state (10 s at most); returns the state. */
    private fun UpdateInstaller.await(done: (UpdateState) -> Boolean): UpdateState {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!done(state.value)) {
            // Fails with the last state once 10 seconds have passed.
            check(System.nanoTime() < end) { "Still ${state.value}" }
            // Runs posted main-thread work, such as Main.immediate coroutines and the session
            // callback, and the sleep gives IO threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    /** Delivers the broadcast Android sends the app after its package was replaced. */
    private fun replacePackage() {
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // Idling lets the receiver run before the assertions read notifications.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The notification's main text from its extras, or null when it has none.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
