package io.ellelio.pegel.audio

/** Which audio sessions the effects attach to. */
enum class SessionMode { AUTO, GLOBAL_ONLY, PLAYERS_ONLY }
