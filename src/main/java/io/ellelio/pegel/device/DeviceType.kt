package io.ellelio.pegel.device

/** Device class, stored by its name. */
enum class DeviceType { HEADPHONES, SPEAKER_SMALL, SPEAKER_LARGE, CAR, PHONE_SPEAKER;

    companion object {
        /**
         * Null or any unrecognised stored name gives null rather than throwing.
         */
        fun of(stored: String?): DeviceType? = entries.firstOrNull { it.name == stored }
    }
}
