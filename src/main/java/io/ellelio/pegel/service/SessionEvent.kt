/*
 * Open or close notice for one audio session from a package.
 */
package io.ellelio.pegel.service

data class SessionEvent(
    val open: Boolean,
    val sessionId: Int,
    val packageName: String,
)
