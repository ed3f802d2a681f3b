package io.ellelio.pegel

import android.content.Context
import androidx.room.Room
import io.ellelio.pegel.audio.AndroidEffectChainFactory
import io.ellelio.pegel.audio.EffectEngine
import io.ellelio.pegel.data.PegelDatabase
import io.ellelio.pegel.data.SettingsStore
import io.ellelio.pegel.data.SoundRepository
import io.ellelio.pegel.device.HeadphoneCatalog
import io.ellelio.pegel.update.AndroidInstallGateway
import io.ellelio.pegel.update.ReleaseSource
import io.ellelio.pegel.update.UpdateInstaller
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** Manual dependency container. Composition root of the app. */
class AppContainer(context: Context) {
    /**
     * Holding the application context, not the given one, keeps this long-lived container from
     * pinning an activity.
     */
    private val app = context.applicationContext

    val database: PegelDatabase = Room.databaseBuilder(
        app, PegelDatabase::class.java, "pegel.db",
    ).addMigrations(*PegelDatabase.MIGRATIONS).build()

    /**
     * runBlocking holds the constructing thread until the repository is ready, so the engine below
     * can read settings.value synchronously.
     */
    val repository: SoundRepository = runBlocking {
        SoundRepository.create(database, SettingsStore(app.settingsDataStore))
    }

    /**
     * One pipeline for the whole process; the effect chain reads the frame duration
     * from the current settings.
     */
    val engine: EffectEngine =
        EffectEngine(AndroidEffectChainFactory { repository.settings.value.frameDurationMs.toFloat() })

    /** Shipped headphone data for the picker, or empty if the asset can't be read or parsed. */
    val headphones: HeadphoneCatalog by lazy {
        runCatching {
            HeadphoneCatalog.parse(
                app.assets.open("headphones.tsv").bufferedReader().use { it.readText() },
            )
        }.getOrElse { HeadphoneCatalog(emptyList()) }
    }

    /**
     * Created on first use. Its scope runs on [Dispatchers.Main.immediate], with
     * [Dispatchers.IO] for blocking work.
     */
    val updateInstaller: UpdateInstaller by lazy {
        // SupervisorJob keeps one failed child coroutine from cancelling the rest of the
        // installer's work.
        UpdateInstaller(
            source = ReleaseSource(),
            gateway = AndroidInstallGateway(app),
            cacheDir = File(app.cacheDir, "update"),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            io = Dispatchers.IO,
        )
    }
}
