package io.ellelio.pegel.service

/** Outcome of ServiceStarter.sync. */
enum class StartResult {
    STARTED,
    STOPPED,
    /**
     * The start threw and the attention note was posted instead.
     */
    DENIED_NOTIFIED,
}
