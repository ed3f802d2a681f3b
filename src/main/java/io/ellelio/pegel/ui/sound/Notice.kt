/*
 * Declares a closed set of three notice values, compared by identity.
 */
package io.ellelio.pegel.ui.sound

enum class Notice { ENGINE_FAILED, EQ_UNAVAILABLE, NOTIFICATIONS_OFF }
