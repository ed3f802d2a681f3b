/*
 * Holds a named list of band gains in dB.
 */
package io.ellelio.pegel.audio

data class Preset(val id: String, val name: String, val gainsDb: List<Float>, val builtIn: Boolean)
