package io.ellelio.pegel.device

import android.media.AudioDeviceInfo

// AudioDeviceInfo output types mapped here by value.
private const val TYPE_BLE_HEADSET = 26
private const val TYPE_BLE_SPEAKER = 27
private const val TYPE_BLE_BROADCAST = 30
private const val TYPE_HEARING_AID = 23

/** Maps AudioDeviceInfo type ints to a kind; null for outputs that are not tracked. */
fun kindOf(audioDeviceInfoType: Int): DeviceKind? = when (audioDeviceInfoType) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> DeviceKind.SPEAKER
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    -> DeviceKind.WIRED
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    TYPE_BLE_HEADSET,
    TYPE_BLE_SPEAKER,
    TYPE_BLE_BROADCAST,
    TYPE_HEARING_AID,
    -> DeviceKind.BLUETOOTH
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_ACCESSORY,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    -> DeviceKind.USB
    // Call-oriented outputs return null and are not tracked at all. Unknown types still count as
    // OTHER.
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_TELEPHONY,
    -> null
    else -> DeviceKind.OTHER
}

/**
 * Product name for display; empty when it merely repeats the model
 * (case-insensitive) or is missing.
 */
fun deviceName(productName: CharSequence?, model: String): String {
    // Both sides are trimmed and compared ignoring case, so " Pixel Buds " equals "pixel buds".
    val raw = productName?.toString()?.trim().orEmpty()
    return if (raw.equals(model.trim(), ignoreCase = true)) "" else raw
}

/** Output kinds in order of preference for the active device. */
private val PRIORITY = listOf(
    DeviceKind.BLUETOOTH,
    DeviceKind.USB,
    DeviceKind.WIRED,
    DeviceKind.SPEAKER,
    DeviceKind.OTHER,
)

/**
 * Returns the first device of the highest-priority kind present, so the earlier list entry wins
 * within a kind. Returns null only for an empty list.
 */
fun pickActive(devices: List<OutputDevice>): OutputDevice? =
    PRIORITY.firstNotNullOfOrNull { kind -> devices.firstOrNull { it.kind == kind } }
