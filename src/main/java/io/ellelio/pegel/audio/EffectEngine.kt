/*
 * Keeps effect chains attached to audio sessions so that they match the enabled flag, the session
 * mode and the known player sessions, all under the object's lock. Each public entry point updates
 * its state and calls reconcile, which picks the sessions to keep, releases chains outside that
 * set, attaches missing ones through the factory and publishes an EngineState. After the global
 * chain loses control, globalLost blocks it until setEnabled, setMode or forgetPlayers clears the
 * flag.
 */
package io.ellelio.pegel.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

const val MAX_PLAYER_SESSIONS = 8

class EffectEngine(private val factory: EffectChainFactory) {
    private var enabled = false
    private var globalLost = false
    private var mode = SessionMode.AUTO
    private var plan = planFor(SoundState(), Tuning())
    private val players = LinkedHashMap<Int, String>()
    private val chains = LinkedHashMap<Int, EffectChain>()

    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) {
            // Repeating true with no chains and the global chain not lost retries attaching, for
            // example after the factory returned null.
            if (enabled && chains.isEmpty() && !globalLost) reconcile()
            return
        }
        this.enabled = enabled
        globalLost = false
        reconcile()
    }

    @Synchronized
    fun forgetPlayers() {
        if (players.isEmpty()) return
        players.clear()
        globalLost = false
        reconcile()
    }

    @Synchronized
    fun setMode(mode: SessionMode) {
        if (this.mode == mode) return
        this.mode = mode
        globalLost = false
        reconcile()
    }

    @Synchronized
    fun setPlan(plan: ChainPlan) {
        if (this.plan == plan) return
        this.plan = plan
        // Bestehende Ketten übernehmen den neuen Plan direkt, ohne Neuaufbau.
        for (chain in chains.values.toList()) chain.apply(plan, true)
    }

    @Synchronized
    fun onSessionOpened(sessionId: Int, packageName: String) {
        if (sessionId <= 0) return
        // Reopening a session for the same package that already has a chain changes nothing.
        if (players.put(sessionId, packageName) == packageName && chains.containsKey(sessionId)) return
        // Drops the oldest-inserted sessions, so at most eight players are remembered.
        while (players.size > MAX_PLAYER_SESSIONS) players.remove(players.keys.first())
        reconcile()
    }

    @Synchronized
    fun onSessionClosed(sessionId: Int) {
        if (players.remove(sessionId) == null) return
        reconcile()
    }

    @Synchronized
    fun shutdown() {
        enabled = false
        reconcile()
    }

    /**
     * A chain that lost control is unhooked and released. Losing the global chain sets globalLost
     * so that reconcile falls back to players, while losing a player chain forgets that player.
     */
    private fun onControlLost(sessionId: Int) {
        synchronized(this) {
            val chain = chains.remove(sessionId) ?: return
            chain.onControlLost = null
            chain.release()
            if (sessionId == GLOBAL_SESSION) globalLost = true else players.remove(sessionId)
            reconcile()
        }
    }

    private fun attach(id: Int): Boolean {
        if (chains.containsKey(id)) return true
        val chain = factory.create(id) ?: return false
        chain.onControlLost = { onControlLost(id) }
        chains[id] = chain
        chain.apply(plan, true)
        return true
    }

    /** Hängt die globale Kette an, solange der Modus sie erlaubt und sie nicht verloren wurde. */
    private fun globalAttached(): Boolean =
        enabled && mode != SessionMode.PLAYERS_ONLY && !globalLost && attach(GLOBAL_SESSION)

    private fun reconcile() {
        // Example: enabled in AUTO with the factory failing for session 0 keeps all player
        // sessions, whereas GLOBAL_ONLY then keeps none.
        val keep = when {
            !enabled -> emptySet()
            globalAttached() -> setOf(GLOBAL_SESSION)
            mode == SessionMode.GLOBAL_ONLY -> emptySet()
            else -> players.keys.toSet()
        }
        // The callback is cleared before release, so the engine no longer reacts to a dropped
        // chain.
        for (stale in chains.keys.filterNot(keep::contains).toList()) {
            chains.remove(stale)?.let { it.onControlLost = null; it.release() }
        }
        // A player whose chain cannot be created is forgotten until its session opens again.
        for (id in keep) if (!attach(id)) players.remove(id)
        publish()
    }

    private fun publish() {
        val all = chains.values.toList()
        val target = when {
            all.isEmpty() -> Target.None
            chains.containsKey(GLOBAL_SESSION) -> Target.GlobalMix
            else -> Target.Players(chains.keys.mapNotNull(players::get))
        }
        // An effect counts only if every active chain provides it; with no chains the status is
        // null.
        val status = all.takeIf { it.isNotEmpty() }?.let {
            ChainStatus(
                dynamics = it.all { chain -> chain.status.dynamics },
                virtualizer = it.all { chain -> chain.status.virtualizer },
                reverb = it.all { chain -> chain.status.reverb },
            )
        }
        // In PLAYERS_ONLY with no players, zero chains is expected and not a failure.
        val failed = enabled &&
            all.isEmpty() &&
            (mode != SessionMode.PLAYERS_ONLY || players.isNotEmpty())
        _state.value = EngineState(target, status, failed)
    }
}
