package io.ellelio.pegel.device

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Watches the active output device.
 *
 * Only output devices of a recognised kind count; [pickActive] chooses among them.
 */
class DeviceWatcher(context: Context) {

    /**
     * The application context is used so the watcher never holds on to an Activity.
     */
    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)

    fun current(): OutputDevice? =
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .mapNotNull { info ->
                val kind = kindOf(info.type) ?: return@mapNotNull null
                OutputDevice(kind, deviceName(info.productName, Build.MODEL))
            }
            .let(::pickActive)

    /** Active device as a flow; does not emit the same device twice in a row. */
    val active: Flow<OutputDevice?> = callbackFlow {
        val callback = object : AudioDeviceCallback() {
            // `.let {}` turns the ChannelResult into Unit to fit the override. A failed send is
            // dropped without notice.
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = trySend(current()).let {}
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = trySend(current()).let {}
        }
        audio.registerAudioDeviceCallback(callback, null)
        // The callback is unregistered when the collector cancels. Without this it would outlive
        // the flow.
        awaitClose { audio.unregisterAudioDeviceCallback(callback) }
    }.distinctUntilChanged()
}
