package io.ellelio.pegel.device

/** An audio output device. */
data class OutputDevice(
    val kind: DeviceKind,
    /** Display name, possibly empty. */
    val name: String,
) {
    /** Stable key identifying the device: the kind, plus the trimmed name unless it is the speaker. */
    val key: String get() = if (kind == DeviceKind.SPEAKER) SPEAKER_KEY else "${kind.name}:${name.trim()}"

    companion object {
        const val SPEAKER_KEY = "SPEAKER"

        /** Kind encoded in a key; OTHER when no kind matches. */
        fun kindOfKey(key: String): DeviceKind = DeviceKind.entries.firstOrNull {
            // An exact match covers SPEAKER_KEY. The colon stops a kind name that is a prefix of
            // another kind's name from matching that kind's keys.
            key == it.name || key.startsWith("${it.name}:")
        } ?: DeviceKind.OTHER
    }
}
