package io.ellelio.pegel.data

/** Why a name was refused. */
enum class NameError { EMPTY, DUPLICATE }
