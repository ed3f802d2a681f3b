package io.ellelio.pegel.device

/** Technical origin of the audio output - not what the user called it. */
enum class DeviceKind { SPEAKER, WIRED, USB, BLUETOOTH, OTHER }
