/*
 * Wraps a BackupError in a throwable exception whose message is the error's `toString()`.
 */
package io.ellelio.pegel.data

class BackupException(val error: BackupError) : Exception(error.toString())
