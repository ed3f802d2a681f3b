package io.ellelio.pegel.data

const val SUGGESTION_DONE = "done"

const val SUGGESTION_DISMISSED = "dismissed"

const val NAME_MAX = 40

const val CUSTOM_PRESET_PREFIX = "custom:"
